/*
 * Looks up the notification channel with the app's fixed default id through NotificationManager.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {

    /**
     * Null when the app has not created its default channel.
     */
    public static NotificationChannel getChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("ever_default_channel");
    }
}
