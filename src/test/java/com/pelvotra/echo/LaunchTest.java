/*
 * Launches MainActivity and checks that the three channels have handlers. It also checks that the
 * locale is sent on the localization channel during launch.
 */
package com.pelvotra.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchSetsTheChannelsAndSendsTheLocales() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String channel : new String[]{"unlasting/system", "unlasting/updates", "flutter/localization"}) {
            // The channel name is the failure message, so a missing handler names its channel.
            assertNotNull(channel, activity.messenger.channels.get(channel).handler);
        }
        List<Object> setLocale = activity.messenger.sent.stream()
                .filter(sent -> sent.get(1).equals("setLocale")).findFirst().get();
        assertEquals("flutter/localization", setLocale.get(0));
        // The locale arrives as a four-part list; under this test's default locale that is en, US
        // and two empty strings.
        assertEquals(Arrays.asList("en", "US", "", ""), setLocale.get(2));
    }
}
