/*
 * Manages app self-updates requested over a Flutter method channel. startDownload validates the
 * requested build, hash and URL, queues the APK with DownloadManager and stores the build, hash
 * and download id in private preferences. getDownloadStatus turns those preferences and the
 * download row into a status map. For a finished download it calls isApkVerified, which checks the
 * file's SHA-256, package name, version code and signers against the installed app. installUpdate
 * needs a verified file, then opens either the unknown-sources settings screen or the package
 * installer with a content URI, on the main thread.
 */
package app.update;

import arrays.ArrayUtils;

import channels.BinaryMessenger;
import channels.FlutterMethodChannel;

import checks.Requirements;
import checks.StringUtils;

import closeables.Closeables;

import collections.CollectionUtils;
import collections.ListUtils;
import collections.MapUtils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.SimplePathStrategy;

import com.pelvotra.echo.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import values.KeyValuePair;
import values.Placeholder;

public final class UpdateManager {
    public boolean busy;
    /**
     * Each instance method casts this to Activity, so it must be an Activity whenever those
     * methods run.
     */
    public final Context context;
    public DownloadManager downloadManager;
    public ExecutorService executor;
    public Handler handler;
    /**
     * Holds "build", "hash", "download_id", "verified_length" and "verified_time". startDownload
     * writes the first three and clears the last two; only isApkVerified sets the last two.
     */
    public SharedPreferences prefs;
    public final Object channel;

    public UpdateManager(MainActivity activity, BinaryMessenger messenger) {
        // Throws NullPointerException for a null activity or messenger before any field is
        // assigned.
        activity.getClass();
        messenger.getClass();
        this.context = activity;
        this.channel = new FlutterMethodChannel(messenger, "unlasting/updates");
        this.prefs = activity.getSharedPreferences("unlasting_updates", Context.MODE_PRIVATE);
        Object systemService = activity.getSystemService("download");
        DownloadManager downloadManager = (DownloadManager) systemService;
        // Fails with NullPointerException if the download service is unavailable.
        systemService.getClass();
        this.downloadManager = downloadManager;
        this.executor = Executors.newSingleThreadExecutor();
        // Lets installUpdate launch intents on the main thread from whatever thread calls it.
        this.handler = new Handler(Looper.getMainLooper());
        ((FlutterMethodChannel) this.channel).setMethodCallHandler(new UpdateChannelHandler(20, this));
    }

    /**
     * Sets only the context and a placeholder channel. prefs, downloadManager and handler stay
     * null, so the download, status, verification and install methods need the other constructor.
     */
    public UpdateManager(Context context) {
        this.context = context;
        this.channel = Placeholder.INSTANCE;
    }

    /**
     * Returns the lowercase hex SHA-256 of each signer certificate as a set of 64-character
     * strings, so comparing two packages ignores signer order and duplicates.
     */
    public static Set signatureHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Signature[] signatureArr;
        // From API 28 the signers come from signingInfo, which is filled only when
        // GET_SIGNING_CERTIFICATES was requested; a null signingInfo yields the empty set.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                signatureArr = signingInfo.getApkContentsSigners();
            } else {
                signatureArr = null;
            }
        } else {
            signatureArr = packageInfo.signatures;
        }
        if (signatureArr != null) {
            ArrayList arrayList = new ArrayList(signatureArr.length);
            for (Signature signature : signatureArr) {
                byte[] byteArray = signature.toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(byteArray);
                arrayList.add(ArrayUtils.joinToString(digest, "", new HexFormatter(1)));
            }
            return CollectionUtils.toSet(arrayList);
        }
        return Collections.emptySet();
    }

    /**
     * Below API 28 the int versionCode is widened, so both branches compare on one long scale.
     */
    public static long versionCodeOf(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= 28) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    /**
     * The one file location shared by download, verification and install: unlasting-update.apk in
     * the app-specific external Downloads directory, which is null when that storage is
     * unavailable.
     */
    public final File apkFile() {
        File externalFilesDir = ((Activity) this.context).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalFilesDir != null) {
            return new File(externalFilesDir, "unlasting-update.apk");
        }
        Requirements.fail("Required value was null.");
        return null;
    }

    /**
     * Uses the same signature flag per API level that signatureHashes reads, so the installed
     * app's signer set is populated.
     */
    public final PackageInfo currentPackageInfo() {
        try {
            int flags;
            Activity activity = (Activity) this.context;
            PackageManager packageManager = activity.getPackageManager();
            if (Build.VERSION.SDK_INT >= 28) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags = PackageManager.GET_SIGNATURES;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), flags);
            return packageInfo;
        } catch (Throwable throwable) {
            // getPackageInfo declares a checked NameNotFoundException; sneakyThrow rethrows it
            // unchanged without this method declaring it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns true only if all of these hold: the file is non-empty, it hashes to the stored
     * "hash", and it parses as an APK of this package. Its version code must equal the stored
     * "build" and exceed the installed one. Its non-empty signer set must equal the installed
     * app's.
     */
    public final boolean isApkVerified() throws IOException, NoSuchAlgorithmException {
        Activity activity = (Activity) this.context;
        SharedPreferences sharedPreferences = this.prefs;
        File file = apkFile();
        if (!file.isFile() || file.length() <= 0) {
            return false;
        }
        // Cache hit: when length and modification time both equal the values recorded at the last
        // successful check, the file counts as verified without rehashing, so repeated status
        // polls skip the read loop.
        if (sharedPreferences.getLong("verified_length", -1L) == file.length() && sharedPreferences.getLong("verified_time", -1L) == file.lastModified()) {
            return true;
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // Streams the file in 64 KiB chunks so a large APK is never held whole; read returns
            // -1 at end of file.
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        } catch (Throwable th) {
            // On any failure the stream is closed through closeFinally and the original throwable
            // is rethrown; the normal path closes it just below.
            try {
                throw th;
            } finally {
                Closeables.closeFinally(fileInputStream, th);
            }
        }
        fileInputStream.close();
        byte[] digest = messageDigest.digest();
        // startDownload accepts only lowercase hex for "hash", and HexFormatter emits lowercase,
        // so equal digests compare equal as strings.
        if (!ArrayUtils.joinToString(digest, "", new HexFormatter(0)).equals(sharedPreferences.getString("hash", ""))) {
            return false;
        }
        PackageManager packageManager = activity.getPackageManager();
        String absolutePath = file.getAbsolutePath();
        // This flag must match what signatureHashes reads for this API level; otherwise the
        // archive's signer set comes back empty and the check fails.
        int flags = PackageManager.GET_SIGNATURES;
        if (Build.VERSION.SDK_INT >= 28) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        }
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, flags);
        if (packageArchiveInfo == null) {
            return false;
        }
        PackageInfo currentPackageInfo = currentPackageInfo();
        // Rejects on any one of these: another package name, or a version code that differs from
        // the requested build. It also rejects a version not newer than the installed one
        // (installed 42, archive 42), an archive with no signers, and signers unlike the installed
        // app's.
        if (!StringUtils.areEqual(packageArchiveInfo.packageName, activity.getPackageName()) || versionCodeOf(packageArchiveInfo) != sharedPreferences.getLong("build", 0L) || versionCodeOf(packageArchiveInfo) <= versionCodeOf(currentPackageInfo) || signatureHashes(packageArchiveInfo).isEmpty() || !signatureHashes(packageArchiveInfo).equals(signatureHashes(currentPackageInfo))) {
            return false;
        }
        // Records length and time so later calls hit the cache; commit writes synchronously before
        // true is returned.
        sharedPreferences.edit().putLong("verified_length", file.length()).putLong("verified_time", file.lastModified()).commit();
        return true;
    }

    /**
     * Returns "permission" after opening the install-permission screen, or "installer" after
     * launching the system installer. Both outcomes need a verified file, and after "permission" a
     * further call is needed to install.
     */
    public final String installUpdate() throws IOException, InterruptedException, NoSuchAlgorithmException, ExecutionException, TimeoutException {
        Activity activity = (Activity) this.context;
        if (isApkVerified()) {
            // From API 26 the app must be allowed to request package installs; without that, the
            // settings screen for this package is opened instead of the installer.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                FutureTask futureTask = new FutureTask(new IntentTask(0, intent, this));
                handler.post(futureTask);
                // Waits up to 10 seconds for the posted task on the main looper, so this must not
                // run on the main thread. A longer wait throws TimeoutException, and a failure
                // inside the task surfaces as ExecutionException.
                futureTask.get(10L, TimeUnit.SECONDS);
                return "permission";
            }
            String str = activity.getPackageName() + ".updates";
            File file = apkFile();
            SimplePathStrategy pathStrategy = FileProvider.getPathStrategy(0, activity, str);
            String canonicalPath;
            try {
                // The canonical path resolves symbolic links, so root matching below compares real
                // paths.
                canonicalPath = file.getCanonicalPath();
            } catch (IOException unused) {
                Requirements.fail(file, "Failed to resolve canonical path for ");
                return null;
            }
            // Picks the longest configured root that contains the file.
            Map.Entry entry = null;
            for (Map.Entry entry2 : (Set<Map.Entry>) pathStrategy.roots.entrySet()) {
                String path = ((File) entry2.getValue()).getPath();
                String normalizedFile = FileProvider.removeTrailingSlash(canonicalPath);
                String normalizedRoot = FileProvider.removeTrailingSlash(path);
                // A root matches only on whole path segments: root /a/Down does not match
                // /a/Download/x.apk, because the test needs /a/Down/ as a prefix. Among matching
                // roots, the longer path wins.
                if ((normalizedFile.equals(normalizedRoot) || normalizedFile.startsWith(normalizedRoot.concat("/"))) && (entry == null || path.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = entry2;
                }
            }
            if (entry != null) {
                String path2 = ((File) entry.getValue()).getPath();
                // Strips the root and its separator: root /r/Download with file
                // /r/Download/unlasting-update.apk gives unlasting-update.apk. A root ending in a
                // slash skips the +1, so no character of the name is lost.
                String substring = path2.endsWith("/") ? canonicalPath.substring(path2.length()) : canonicalPath.substring(path2.length() + 1);
                String encode = Uri.encode((String) entry.getKey());
                Uri build = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(encode + '/' + Uri.encode(substring, "/")).build();
                // The read grant lets the installer open the file through the content URI.
                Intent addFlags = new Intent("android.intent.action.VIEW").setDataAndType(build, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                FutureTask futureTask2 = new FutureTask(new IntentTask(0, addFlags, this));
                handler.post(futureTask2);
                futureTask2.get(10L, TimeUnit.SECONDS);
                return "installer";
            }
            Requirements.fail("Failed to find configured root that contains " + canonicalPath);
            return null;
        }
        // Reached when isApkVerified is false, so the installer is never launched for a file that
        // failed the checks.
        Requirements.fail("Failed requirement.");
        return null;
    }

    /**
     * Validates the map's "build", "sha256" and "url" entries. It then returns the current status
     * for an identical active request, or replaces any earlier download with a new one. Each
     * rejected input goes through Requirements.fail.
     */
    public final LinkedHashMap startDownload(Map map) throws IOException, NoSuchAlgorithmException {
        boolean allowedPrimaryHost;
        Activity activity = (Activity) this.context;
        SharedPreferences sharedPreferences = this.prefs;
        // A missing "build" throws here, and an entry of the wrong type throws ClassCastException
        // at its cast.
        long longValue = ((Number) map.get("build")).longValue();
        String str = (String) map.get("sha256");
        Uri parse = Uri.parse((String) map.get("url"));
        // A build equal to or below the installed version code is rejected, for example 42 when 42
        // is installed.
        if (longValue <= versionCodeOf(currentPackageInfo())) {
            Requirements.fail("Failed requirement.");
            return null;
        }
        // Requires exactly 64 lowercase hex characters; uppercase digits are rejected, which keeps
        // the value comparable with HexFormatter output.
        Pattern compile = Pattern.compile("[a-f0-9]{64}");
        if (!compile.matcher(str).matches()) {
            Requirements.fail("Failed requirement.");
            return null;
        }
        // The first host list is accepted over http or https; the single mirror host below is
        // accepted only over https.
        if (ListUtils.listOf(new String[]{"http", "https"}).contains(parse.getScheme()) && ListUtils.listOf(new String[]{"203.0.113.10", "updates.example", "www.updates.example"}).contains(parse.getHost())) {
            allowedPrimaryHost = true;
        } else {
            allowedPrimaryHost = false;
        }
        boolean allowedMirrorHost = StringUtils.areEqual(parse.getScheme(), "https") && StringUtils.areEqual(parse.getHost(), "download.mirror.example");
        if (allowedPrimaryHost || allowedMirrorHost) {
            // Rejects URLs that carry user info, and paths that are outside /downloads/android/ or
            // do not end in .apk.
            if (parse.getUserInfo() == null) {
                String path = parse.getPath();
                if (path != null && path.startsWith("/downloads/android/")) {
                    String path2 = parse.getPath();
                    if (path2 != null && path2.endsWith(".apk")) {
                        // Only the default port of the scheme is accepted.
                        if (parse.getPort() != -1 && (!StringUtils.areEqual(parse.getScheme(), "http") || parse.getPort() != 80) && (!StringUtils.areEqual(parse.getScheme(), "https") || parse.getPort() != 443)) {
                            // https with port 443 or with no port passes, while https:8443 and
                            // http:443 both reach this rejection.
                            Requirements.fail("Failed requirement.");
                            return null;
                        }
                        LinkedHashMap downloadStatus = getDownloadStatus();
                        // Repeating the same build and hash while that download is downloading,
                        // paused, verifying or ready returns its status instead of starting over.
                        if (sharedPreferences.getLong("build", 0L) == longValue && StringUtils.areEqual(sharedPreferences.getString("hash", ""), str) && ListUtils.listOf(new String[]{"downloading", "paused", "verifying", "ready"}).contains(downloadStatus.get("status"))) {
                            return downloadStatus;
                        }
                        // Removes any earlier job and deletes the old file, so a stale APK is
                        // never checked against the new hash.
                        long downloadId = sharedPreferences.getLong("download_id", -1L);
                        if (downloadId != -1) {
                            downloadManager.remove(downloadId);
                        }
                        apkFile().delete();
                        DownloadManager.Request request = new DownloadManager.Request(parse);
                        request.setTitle("unlasting \u66f4\u65b0");
                        request.setDescription("下载完成后可安装新版");
                        request.setMimeType("application/vnd.android.package-archive");
                        // The notification stays visible while downloading and after completion;
                        // metered networks are allowed, roaming is not.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setAllowedOverMetered(true);
                        request.setAllowedOverRoaming(false);
                        File file2 = apkFile();
                        // Same directory and file name as apkFile, so verification and install
                        // read the file that this download writes.
                        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, file2.getName());
                        // Stores the id, build and hash together and drops the cached
                        // verification, so the new file is rehashed even if its length and time
                        // match the old ones.
                        sharedPreferences.edit().putLong("download_id", downloadManager.enqueue(request)).putLong("build", longValue).putString("hash", str).remove("verified_length").remove("verified_time").commit();
                        return getDownloadStatus();
                    }
                }
            }
            Requirements.fail("Failed requirement.");
            return null;
        }
        Requirements.fail("Failed requirement.");
        return null;
    }

    /**
     * Returns installed, build, status, downloaded and total in that insertion order. Status
     * starts as idle, with zero byte counts.
     */
    public final LinkedHashMap getDownloadStatus() throws IOException, NoSuchAlgorithmException {
        KeyValuePair[] keyValuePairArr = new KeyValuePair[5];
        long installed = versionCodeOf(currentPackageInfo());
        keyValuePairArr[0] = new KeyValuePair("installed", Long.valueOf(installed));
        SharedPreferences sharedPreferences = this.prefs;
        Long zero = 0L;
        keyValuePairArr[1] = new KeyValuePair("build", Long.valueOf(sharedPreferences.getLong("build", 0L)));
        keyValuePairArr[2] = new KeyValuePair("status", "idle");
        keyValuePairArr[3] = new KeyValuePair("downloaded", zero);
        keyValuePairArr[4] = new KeyValuePair("total", zero);
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapUtils.mapCapacity(5));
        for (int i = 0; i < 5; i++) {
            KeyValuePair keyValuePair = keyValuePairArr[i];
            linkedHashMap.put(keyValuePair.key, keyValuePair.value);
        }
        long downloadId = sharedPreferences.getLong("download_id", -1L);
        // Queries the download row only while the stored build is newer than the installed one.
        // With installed 41 and stored 42 it queries; once 42 is installed, status stays idle.
        if (downloadId != -1 && sharedPreferences.getLong("build", 0L) > installed) {
            Cursor query = this.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            if (query != null) {
                try {
                    // No row means the job is gone from DownloadManager, which is reported as
                    // failed.
                    if (!query.moveToFirst()) {
                        linkedHashMap.put("status", "failed");
                    } else {
                        String str;
                        int status = query.getInt(query.getColumnIndexOrThrow("status"));
                        linkedHashMap.put("downloaded", Long.valueOf(query.getLong(query.getColumnIndexOrThrow("bytes_so_far"))));
                        linkedHashMap.put("total", Long.valueOf(query.getLong(query.getColumnIndexOrThrow("total_size"))));
                        // Pending and running downloads fall to the default and report
                        // downloading. A successful download reports ready only if isApkVerified
                        // passes, and failed otherwise.
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                                str = "paused";
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                if (isApkVerified()) {
                                    str = "ready";
                                } else {
                                    str = "failed";
                                }
                                break;
                            case DownloadManager.STATUS_FAILED:
                                str = "failed";
                                break;
                            default:
                                str = "downloading";
                                break;
                        }
                        linkedHashMap.put("status", str);
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        // On any failure the cursor is closed and the throwable rethrown; the
                        // normal path closes it below.
                        Closeables.closeFinally(query, th);
                    }
                }
                query.close();
            }
        }
        return linkedHashMap;
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast performs no check and the original throwable propagates with
        // its own type; callers write throw sneakyThrow(...) only to satisfy the compiler.
        throw (T) thrown;
    }
}
