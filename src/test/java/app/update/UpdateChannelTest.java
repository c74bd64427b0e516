/*
 * Robolectric tests for the update channel, run against an activity whose installed package
 * reports build 5 and a single certificate. Calls go through Dart.call and await, because the
 * handler replies from the executor by posting to the main looper. The download helper fakes a
 * finished download. It first starts a real request, then writes the APK bytes, then registers
 * matching archive info, then sets the DownloadManager status. This lets status and install be
 * checked without a network.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import channels.FlutterMethodChannel;

import com.pelvotra.echo.Dart;
import com.pelvotra.echo.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    /**
     * The accepted download location; the rejected cases below vary its host, port and scheme.
     */
    static final String URL = "https://updates.example/downloads/android/unlasting-6.apk";
    /**
     * 64 lowercase hex characters, the shape of a SHA-256 digest, but not the digest of the bytes
     * used here, so a download announced under it fails.
     */
    static final String HASH = "ab".repeat(32);

    MainActivity activity;
    PackageManager packageManager;
    DownloadManager downloadManager;

    @Before
    public void launchAsBuild5() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        packageManager = activity.getPackageManager();
        downloadManager = (DownloadManager) activity.getSystemService("download");
        // Installed build 5 means only a build above 5 is accepted.
        PackageInfo installed = shadowOf(packageManager).getInternalMutablePackageInfo("com.pelvotra.echo");
        installed.setLongVersionCode(5);
        installed.signingInfo = signedBy(1, 2, 3);
    }

    /**
     * Builds a SigningInfo holding one Signature whose bytes are the given ints narrowed to byte;
     * Shadow.newInstanceOf creates it without a public constructor.
     */
    static SigningInfo signedBy(int... certificate) {
        byte[] bytes = new byte[certificate.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) certificate[i];
        }
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(bytes)});
        return signingInfo;
    }

    Dart call(String method, Object arguments) throws InterruptedException {
        return Dart.call(activity, "unlasting/updates", method, arguments).await();
    }

    static Map request(long build, String sha256, String url) {
        return Map.of("build", build, "sha256", sha256, "url", url);
    }

    Object status() throws InterruptedException {
        return ((Map) call("getDownloadStatus", null).value).get("status");
    }

    /** Downloads build 6 as bytes announced under hash, its archive signed like the app. */
    void download(byte[] bytes, String hash) throws Exception {
        // Started first so the manager has stored a download id and knows its APK path.
        call("startDownload", request(6, hash, URL));
        File apk = activity.updateManager.apkFile();
        Files.write(apk.toPath(), bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.pelvotra.echo";
        archive.setLongVersionCode(6);
        archive.signingInfo = signedBy(1, 2, 3);
        // The archive matches the installed package name and signature, with build 6.
        shadowOf(packageManager).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // startDownload must have stored the request id under download_id; -1 only guards the
        // lookup.
        long id = activity.updateManager.prefs.getLong("download_id", -1);
        // Sets the shadowed request's status, the last step before the manager reads it.
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(8);
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex, the only case startDownload accepts (the uppercase hash is rejected
        // below).
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    public void startDownloadEnqueuesOnceAndRejectsBadInput() throws InterruptedException {
        Map status = (Map) call("startDownload", request(6, HASH, URL)).value;
        assertEquals("downloading", status.get("status"));
        assertNotNull(shadowOf(downloadManager).getRequest(0));
        // A repeated identical request reports downloading again without enqueueing a second
        // request.
        assertEquals("downloading", ((Map) call("startDownload", request(6, HASH, URL)).value).get("status"));
        assertEquals(1, shadowOf(downloadManager).getRequestCount());

        // Each case breaks one rule of the good request: uppercase hash, another host, an explicit
        // port, a build not above 5. The last one uses plain http on another host.
        for (Map rejected : List.of(request(6, HASH.toUpperCase(), URL),
                request(6, HASH, "https://other.example/downloads/android/unlasting-6.apk"),
                request(6, HASH, "https://updates.example:8443/downloads/android/unlasting-6.apk"),
                request(5, HASH, URL),
                request(6, HASH, "http://download.mirror.example/downloads/android/unlasting-6.apk"))) {
            assertEquals(rejected.toString(), "update_failed", call("startDownload", rejected).code);
        }
        // Rejected calls enqueue nothing.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
    }

    @Test
    public void statusIsReadyOnlyForTheAnnouncedApk() throws Exception {
        // Before any download: installed 5 as a long, build 0, idle, and zero bytes of zero.
        assertEquals(Map.of("installed", 5L, "build", 0L, "status", "idle", "downloaded", 0L, "total", 0L),
                call("getDownloadStatus", null).value);

        byte[] apk = {80, 75, 3, 4};
        download(apk, sha256(apk));
        // The bytes are ready when announced under their own digest.
        assertEquals("ready", status());
        download(apk, HASH);
        // The same bytes announced under HASH fail verification.
        assertEquals("failed", status());
    }

    @Test
    public void installAsksForPermissionThenHandsTheApkToTheInstaller() throws Exception {
        // Nothing has been downloaded yet, so install fails.
        assertEquals("update_failed", call("installUpdate", null).code);

        byte[] apk = {80, 75, 3, 4};
        download(apk, sha256(apk));
        // Without permission to install packages, the answer is permission and the unknown-sources
        // settings screen opens instead of the installer.
        assertEquals("permission", call("installUpdate", null).value);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the installer gets an ACTION_VIEW intent whose data is a
        // content URI from the app's updates provider.
        assertEquals("installer", call("installUpdate", null).value);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.pelvotra.echo.updates/updates/unlasting-update.apk", installer.getData().toString());
    }

    @Test
    public void closedUpdatesAnswerBusy() {
        // The handler is fetched before onDestroy and called directly afterwards; the busy reply
        // is synchronous, so no await is needed.
        FlutterMethodChannel.Handler handler = activity.messenger.channels.get("unlasting/updates").handler;
        activity.onDestroy();
        Dart reply = new Dart();
        handler.onMethodCall("getDownloadStatus", null, reply);
        assertEquals("busy", reply.code);
    }
}
