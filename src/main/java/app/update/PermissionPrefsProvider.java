/*
 * On each get call, fetches the activity's private preferences file
 * "unlasting_permission_requests" rather than holding a reference to it.
 */
package app.update;

import android.content.Context;

import app.functional.Supplier;

import com.pelvotra.echo.MainActivity;

public final class PermissionPrefsProvider implements Supplier {
    public final MainActivity activity;

    public PermissionPrefsProvider(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object get() {
        return this.activity.getSharedPreferences("unlasting_permission_requests", Context.MODE_PRIVATE);
    }
}
