/*
 * Drives MainActivity's "unlasting/system" method channel under Robolectric, covering the
 * permission status list, permission prompts, settings screens, network location, photo picking,
 * and how destroying the activity cancels calls still waiting. Each test gets a fresh activity
 * from launch and sends calls with Dart.call. It then awaits the answer, or keeps the returned
 * Dart and changes the shadowed system (permissions, package manager, location manager, content
 * resolver, activity results) before checking answered, value and code. While one call of a kind
 * waits, a second call of the same kind is expected to fail with busy rather than queue.
 */
package com.pelvotra.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelTest {
    /**
     * The one permission that the location status and requestLocation checks grant, or expect to
     * be requested.
     */
    static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";

    MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so no test sees state left
        // by another.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Dart call(String method, Object arguments) throws InterruptedException {
        // Awaits the answer, so it suits calls that answer without a later system event; calls
        // that wait on a prompt, a fix or a picker result go through Dart.call directly and are
        // checked afterwards.
        return Dart.call(activity, "unlasting/system", method, arguments).await();
    }

    Map location() throws InterruptedException {
        // Index 1 is the location entry, which relies on the fixed order asserted in the first
        // test.
        return (Map) ((List) call("getStatuses", null).value).get(1);
    }

    @Test
    public void statusesComeInOrderAndFollowTheLocationPermission() throws InterruptedException {
        List<Map> statuses = (List<Map>) call("getStatuses", null).value;
        String[] kinds = statuses.stream().map(status -> status.get("kind")).toArray(String[]::new);
        // The kinds must come in exactly this order, not merely as this set.
        assertArrayEquals(new String[]{"time", "location", "notifications", "banners", "battery", "autostart",
                "microphone", "photos", "autonomy"}, kinds);
        assertEquals("notRequested", statuses.get(1).get("status"));
        assertEquals(Arrays.asList("request", "settings"), statuses.get(1).get("actions"));

        call("requestPermission", "location");
        // Once asked, an ungranted permission with no rationale reads as openSettingsRequired and
        // offers only settings; with the rationale flag set it reads as denied instead.
        assertEquals("openSettingsRequired", location().get("status"));
        assertEquals(Arrays.asList("settings"), location().get("actions"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        assertEquals("denied", location().get("status"));

        // Granting turns the request action into locate while settings stays.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        assertEquals("granted", location().get("status"));
        assertEquals(Arrays.asList("locate", "settings"), location().get("actions"));
    }

    @Test
    public void permissionRequestsPromptOnceAndAnswerAfterTheResult() throws InterruptedException {
        Dart location = Dart.call(activity, "unlasting/system", "requestPermission", "location");
        // The prompt goes out at once and names only the location permission.
        assertArrayEquals(new String[]{LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(location.answered);
        // A second permission request while the first prompt is unanswered fails with busy.
        assertEquals("busy", call("requestPermission", "notifications").code);

        // The result must carry the activity's permissionRequestCode; grant result 0 is
        // PackageManager.PERMISSION_GRANTED, and only now is the waiting call answered, with no
        // error code.
        activity.onRequestPermissionsResult(activity.permissionRequestCode, new String[]{LOCATION}, new int[]{0});
        assertTrue(location.answered);
        assertNull(location.code);

        // camera is not one of the supported kinds, so it fails with an error code.
        assertEquals("unsupported_permission", call("requestPermission", "camera").code);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // With the permission already held, the request answers with no error code.
        Dart granted = call("requestPermission", "notifications");
        assertTrue(granted.answered);
        assertNull(granted.code);
    }

    @Test
    public void settingsScreensFallBackToTheAppDetails() throws InterruptedException {
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.pelvotra.echo"));
        Intent notifications = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // At first only the app-details screen resolves, so asking for the notifications screen
        // falls back to it and still answers true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settings);

        assertEquals(true, call("openAppSettings", "notifications").value);
        assertEquals(details.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // Once the notification settings screen resolves too, it is chosen instead and carries the
        // app's package as the APP_PACKAGE extra.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(notifications, settings);
        assertEquals(true, call("openAppSettings", "notifications").value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(notifications.getAction(), started.getAction());
        assertEquals("com.pelvotra.echo", started.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // An unknown kind or a null argument answers false rather than an error.
        assertEquals(false, call("openAppSettings", "wifi").value);
        assertEquals(false, call("openAppSettings", null).value);
    }

    @Test
    public void locationComesFromTheNetworkProviderOrFails() throws InterruptedException {
        LocationManager locationManager = activity.getLocationManager();
        // Without the permission the call fails as permission_denied; with the permission but no
        // enabled network provider it fails as location_unavailable.
        assertEquals("permission_denied", call("requestLocation", null).code);
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        assertEquals("location_unavailable", call("requestLocation", null).code);

        shadowOf(locationManager).setProviderEnabled("network", true);
        Dart late = Dart.call(activity, "unlasting/system", "requestLocation", null);
        // Idling the main looper for 15 seconds with no fix makes the waiting request give up with
        // location_unavailable, so its timeout runs on the main looper and ends within that time.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("location_unavailable", late.code);

        Dart first = Dart.call(activity, "unlasting/system", "requestLocation", null);
        assertEquals("busy", call("requestLocation", null).code);
        Location fix = new Location("network");
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAccuracy(20);
        fix.setTime(1700000000000L);
        // The simulated fix answers the first request: latitude, longitude and accuracy come back
        // as doubles (20 becomes 20.0), and the fix time comes back as a long in milliseconds.
        shadowOf(locationManager).simulateLocation(fix);
        first.await();
        assertEquals(Map.of("latitude", 52.5, "longitude", 13.4, "accuracy", 20.0, "timestamp", 1700000000000L), first.value);
    }

    @Test
    public void pickedPhotosComeBackAsBytesInPickOrder() throws InterruptedException {
        Uri first = Uri.parse("content://media/picked/1");
        Uri second = Uri.parse("content://media/picked/2");
        // Each URI yields different bytes, so the result shows which URI was read at each
        // position.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(first, () -> new ByteArrayInputStream(new byte[]{1}));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(second, () -> new ByteArrayInputStream(new byte[]{2, 2}));

        Dart pick = Dart.call(activity, "unlasting/system", "pickPhotos", true);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // With argument true, the picker intent caps the selection at 9 images.
        assertEquals(9, picker.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 0));
        assertEquals("busy", call("pickPhotos", false).code);
        // The data URI is first, while the clip lists second and then first again; the expected
        // result is first then second, each read once.
        Intent picked = new Intent().setData(first);
        picked.setClipData(ClipData.newRawUri(null, second));
        picked.getClipData().addItem(new ClipData.Item(first));
        // -1 is Activity.RESULT_OK.
        shadowOf(activity).receiveResult(picker, -1, picked);
        List<byte[]> photos = (List<byte[]>) pick.await().value;
        assertEquals(2, photos.size());
        assertArrayEquals(new byte[]{1}, photos.get(0));
        assertArrayEquals(new byte[]{2, 2}, photos.get(1));

        pick = Dart.call(activity, "unlasting/system", "pickPhotos", false);
        // 0 is Activity.RESULT_CANCELED; a cancelled pick answers with a null value, not an error.
        shadowOf(activity).receiveResult(picker, 0, null);
        assertTrue(pick.answered);
        assertNull(pick.value);

        pick = Dart.call(activity, "unlasting/system", "pickPhotos", true);
        ClipData tooMany = ClipData.newRawUri(null, first);
        // This gives ten clip items (first plus 2 to 10), one over the limit of 9; items 3 to 10
        // also have no registered stream, and either way the pick must fail with
        // photo_read_failed.
        for (int i = 2; i <= 10; i++) {
            tooMany.addItem(new ClipData.Item(Uri.parse("content://media/picked/" + i)));
        }
        picked.setClipData(tooMany);
        shadowOf(activity).receiveResult(picker, -1, picked);
        // This is checked without await, so the failure must already be set when receiveResult
        // returns.
        assertEquals("photo_read_failed", pick.code);

        pick = Dart.call(activity, "unlasting/system", "pickPhotos", false);
        // A URI with no registered stream cannot be opened, which also fails as photo_read_failed.
        shadowOf(activity).receiveResult(picker, -1, new Intent(null, Uri.parse("content://media/missing")));
        assertEquals("photo_read_failed", pick.await().code);
    }

    @Test
    public void closingAnswersEveryPendingRequestCancelled() {
        // The permission and an enabled provider keep requestLocation waiting instead of failing
        // at once.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        shadowOf(activity.getLocationManager()).setProviderEnabled("network", true);
        Dart location = Dart.call(activity, "unlasting/system", "requestLocation", null);
        Dart permission = Dart.call(activity, "unlasting/system", "requestPermission", "notifications");
        Dart photos = Dart.call(activity, "unlasting/system", "pickPhotos", true);

        // None of the three calls was answered before this point, since no fix, permission result
        // or picker result arrived; onDestroy alone must answer each with cancelled.
        activity.onDestroy();

        assertEquals("cancelled", location.code);
        assertEquals("cancelled", permission.code);
        assertEquals("cancelled", photos.code);
    }
}
