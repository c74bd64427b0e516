/*
 * Hosts the app and serves the system method channel: permission statuses, permission requests,
 * settings screens, a one-shot coarse location and photo picking. At setup it also sends the
 * locales and registers three audio device dispatchers. Each async request keeps one pending
 * ResultCallback field: a second request while one is pending is answered "busy", and the field is
 * cleared when it is answered. onDestroy answers any request still pending with "cancelled" and
 * closes channels and executors.
 */
package com.pelvotra.echo;

import tasks.LocationTimeoutTask;

import results.ResultCallback;

import checks.StringUtils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.audio.AudioDeviceDispatcher;
import app.audio.ScoStateReceiver;

import app.locale.LocaleSync;

import app.update.LocationConsumer;
import app.update.LocationRequests;
import app.update.LocationUpdateListener;
import app.update.PermissionPrefsProvider;
import app.update.UpdateManager;

import photos.PhotoReader;

import audioevents.AudioEventSink;

import audiostate.AudioStateHolder;

import localization.LocalizationChannelHost;

import actions.SettingsActions;

import notifications.NotificationChannels;

import values.KeyValuePair;
import values.LazyPrefs;

import host.FlutterHostActivity;

import collections.EmptyLists;
import collections.EmptyMaps;
import collections.ListUtils;
import collections.MapUtils;

import channels.BinaryMessenger;
import channels.FlutterMethodChannel;

public final class MainActivity extends FlutterHostActivity {
    public static final int LOCATION_PERMISSION_KEY = 0;
    /**
     * Main-looper handler: audio device callbacks and the location timeout run on the UI thread.
     */
    public final Handler mainHandler;
    /**
     * Per-permission "already requested" flags: written by requestPermission and read by
     * getPermissionStatus to tell "notRequested" from a denial.
     */
    public final LazyPrefs preferences;
    
    public UpdateManager updateManager;

    /**
     * Lets onRequestPermissionsResult and onActivityResult pick out their own results; the two
     * codes must stay distinct.
     */
    public final int permissionRequestCode = 33017;
    public final int photoRequestCode = 33018;

    /**
     * One worker thread, so photo reads run off the UI thread one at a time; onDestroy stops it
     * with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 20971520 bytes is 20 × 1024 × 1024, i.e. 20 MiB.
     */
    public final int imageMaxBytes = 20971520;
    
    /**
     * Non-null means a request of that kind is in flight; new requests of the same kind are then
     * refused with "busy".
     */
    public ResultCallback pendingPermissionResult;
    public ResultCallback pendingPhotoResult;
    public FlutterMethodChannel systemChannel;
    public ResultCallback pendingLocationResult;
    /**
     * The listener (below API 30), cancel signal (API 30+) and timeout of the current location
     * request; deliverLocation releases and clears all three together.
     */
    public LocationUpdateListener locationListener;
    public CancellationSignal locationCancelSignal;
    public LocationTimeoutTask locationTimeout;

    public MainActivity() {
        PermissionPrefsProvider prefsProvider = new PermissionPrefsProvider(this);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.preferences = new LazyPrefs(prefsProvider);
    }

    /**
     * Connects the program to its host: the update and system channels, the locales and the audio
     * device listeners.
     */
    @Override
    public final void configureFlutterEngine(BinaryMessenger messenger) {
        // onDestroy later reads this manager's busy flag, channel and executor.
        this.updateManager = new UpdateManager(this, messenger);
        this.systemChannel = new FlutterMethodChannel(messenger, "unlasting/system");
        // Arguments are cast per method: requestPermission and openAppSettings need a String,
        // pickPhotos a Boolean, where a null value fails on unboxing; a wrong type throws in the
        // handler.
        this.systemChannel.setMethodCallHandler((method, arguments, result) -> {
            switch (method) {
                case "getStatuses":
                    result.success(getStatuses());
                    break;
                case "requestPermission":
                    // requestPermission, requestLocation and pickPhotos answer the result
                    // themselves, possibly later; the other methods answer at once.
                    requestPermission((String) arguments, result);
                    break;
                case "openAppSettings":
                    result.success(openAppSettings((String) arguments));
                    break;
                case "requestLocation":
                    requestLocation(result);
                    break;
                case "pickPhotos":
                    pickPhotos((Boolean) arguments, result);
                    break;
                default:
                    result.notImplemented();
            }
        });
        // The locales are sent once here; LocaleSync also puts its change handler on the channel
        // host.
        new LocaleSync(this, new LocalizationChannelHost(messenger)).sendLocales(getResources().getConfiguration());

        ScoStateReceiver sco = new ScoStateReceiver(this);
        // The type-0 dispatcher is stored on the receiver it updates; it is registered for device
        // changes and the receiver for SCO broadcasts.
        sco.deviceListener = new AudioDeviceDispatcher(0, sco);
        AudioManager audioManager = sco.audioManager;
        audioManager.registerAudioDeviceCallback(sco.deviceListener, this.mainHandler);
        registerReceiver(sco, sco.filter);
        AudioEventSink sink = new AudioEventSink(new FlutterMethodChannel(messenger, "unlasting/audio"));
        // Type 1 forwards device lists to the sink; type 2 falls into the dispatcher's default
        // branch and keeps an AudioStateHolder that uses the same sink.
        audioManager.registerAudioDeviceCallback(new AudioDeviceDispatcher(1, sink), this.mainHandler);
        audioManager.registerAudioDeviceCallback(new AudioDeviceDispatcher(2, new AudioStateHolder(this, null, sink)), this.mainHandler);
    }

    // Bits 4, 8 and 16 of defaultInt fall back to no actions, no detail and no flags.
    public static Map buildStatus(MainActivity activity, String kind, String status, List actions, String detail, Map flags, int defaultInt) {
        List collection;
        String s;
        Map m;
        // Worked values: 20 = 4 + 16 gives empty actions and flags but keeps the detail; 8 nulls
        // only the detail; 24 = 8 + 16 also empties the flags; 28 = 4 + 8 + 16 replaces all three.
        if ((defaultInt & 4) != 0) {
            collection = EmptyLists.INSTANCE;
        }
        else {
            collection = actions;
        }
        if ((defaultInt & 8) != 0) {
            s = null;
        }
        else {
            s = detail;
        }
        if ((defaultInt & 0x10) != 0) {
            m = EmptyMaps.INSTANCE;
        }
        else {
            m = flags;
        }
        // Every status map has the same five keys, whatever the bits chose.
        return MapUtils.mapOf(new KeyValuePair("kind", kind), 
                new KeyValuePair("status", status), 
                new KeyValuePair("actions", collection), 
                new KeyValuePair("detail", s), 
                new KeyValuePair("flags", m));
    }

    public final void deliverLocation(Location data, String errorCode) {
 
        // Taking the callback and clearing the field first makes this answer at most once per
        // request; later calls from the timeout, a listener or onDestroy find null and only clean
        // up.
        ResultCallback cb = this.pendingLocationResult;
        this.pendingLocationResult = null;

        LocationTimeoutTask task = this.locationTimeout;

        if (task != null) {
            // Each request resource is released, so no late timeout, update or getCurrentLocation
            // result can arrive after the answer.
            this.mainHandler.removeCallbacks(task);
        }

        this.locationTimeout = null;

        LocationUpdateListener l = this.locationListener;

        if (l != null) {
            getLocationManager().removeUpdates(l);
        }

        this.locationListener = null;
        CancellationSignal s = this.locationCancelSignal;

        if (s != null) {
            s.cancel();
        }

        this.locationCancelSignal = null;

        // Cleanup still runs when nothing is pending, as in onDestroy with no request.
        if (cb == null) {
            return;
        }

        if (data != null) {
            // Accuracy is a float widened to double; timestamp is Location.getTime in epoch
            // milliseconds.
            cb.success(MapUtils.mapOf(new KeyValuePair("latitude", data.getLatitude()), 
                    new KeyValuePair("longitude", data.getLongitude()), 
                    new KeyValuePair("accuracy", (double)data.getAccuracy()), 
                    new KeyValuePair("timestamp", data.getTime())));
        }
        else {
            String s2;
            // A null code becomes "location_unavailable"; onDestroy passes "cancelled".
            if (errorCode == null) {
                s2 = "location_unavailable";
            }
            else {
                s2 = errorCode;
            }
            cb.error(s2, "Location unavailable", null);
        }
    }

    public final LocationManager getLocationManager() {
        return (LocationManager) getSystemService("location");
    }

    public final void requestLocation(ResultCallback cb) {
        LocationTimeoutTask task;
        if (this.pendingLocationResult != null) {
            cb.error("busy", "Location request active", null);
            return;
        }
        else {
            // Only coarse permission is checked and only the network provider is used.
            if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (!getLocationManager().isProviderEnabled("network")) {
                    cb.error("location_unavailable", "Network location unavailable", null);
                    return;
                }
                else {
                    // The callback and timeout are set before the request starts, so a synchronous
                    // failure in the try reaches deliverLocation, which answers the callback and
                    // removes the timeout.
                    this.pendingLocationResult = cb;
                    // Give up if no location arrives within 15 seconds.
                    task = new LocationTimeoutTask(18, this);
                    this.mainHandler.postDelayed(task, 15000L);
                    this.locationTimeout = task;
                    try {
                        // API 30+ asks once for the current location, with the cancel signal and
                        // delivery on the main executor; older versions get continuous network
                        // updates with zero minimum time and distance, removed in deliverLocation.
                        if (Build.VERSION.SDK_INT >= 30) {
                            this.locationCancelSignal = new CancellationSignal();
                            LocationRequests.getCurrentLocation(this.getLocationManager(), this.locationCancelSignal, getMainExecutor(), new LocationConsumer(this));
                            return;
                        }
                        else {
                            this.locationListener = new LocationUpdateListener(this);
                            LocationManager lm = this.getLocationManager();
                            LocationUpdateListener l = this.locationListener;
                            lm.requestLocationUpdates("network", 0L, 0.0F, l, Looper.getMainLooper());
                        }
                    } catch (Exception e) {
                        this.deliverLocation(null, "location_unavailable");
                        return;
                    }
                }
            }
            else {
                // Refused without touching any pending state, so a later request is not blocked.
                cb.error("permission_denied", "Location not allowed", null);
                return;
            }
        }
    }

    public final boolean openAppSettings(String arg) {
        Intent iTmp;
        // This app's details page; also the target for autostart, microphone, location and app,
        // and for notifications and banners below API 26.
        Intent defaultIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
        
        // A null or unknown key returns false without opening any screen.
        if (arg != null) {
            switch (arg) {
                case "battery":
                    iTmp = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                    break;
                case "autostart":
                    iTmp = defaultIntent;
                    break;
                case "microphone":
                    iTmp = defaultIntent;
                    break;
                case "location":
                    iTmp = defaultIntent;
                    break;
                case "notifications":
                    if (Build.VERSION.SDK_INT >= 26) {
                        iTmp = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                    }
                    else {
                        iTmp = defaultIntent;
                    }
                    break;
                case "banners":
                    if (Build.VERSION.SDK_INT >= 26) {
                        iTmp = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").
                        putExtra("android.provider.extra.APP_PACKAGE", getPackageName()).
                        putExtra("android.provider.extra.CHANNEL_ID", "ever_default_channel");
                    }
                    else {
                        iTmp = defaultIntent;
                    }
                    break;
                case "app":
                    iTmp = defaultIntent;
                    break;
                default:
                    return false;
            }

            // Fall back to the app details screen when the specific screen is missing.
            if (iTmp.resolveActivity(getPackageManager()) != null) {
                defaultIntent = iTmp;
            }
            if (defaultIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(defaultIntent);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        LinkedHashSet<Uri> uris;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != this.photoRequestCode) {
            return;
        }

        ResultCallback callback = this.pendingPhotoResult;

        if (callback == null) {
            return;
        }
        // A cancelled pick or a missing intent answers success(null), meaning no photos.
        if (resultCode == RESULT_OK && data != null) {
            try {
                // The insertion-ordered set drops a URI given both as data and as a clip item and
                // keeps first-seen order.
                uris = new LinkedHashSet<>();
                Uri uri = data.getData();

                if (uri != null) {
                    uris.add(uri);
                }

                ClipData cd = data.getClipData();

                if (cd != null) {
                    int itemCount = cd.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        uris.add(cd.getItemAt(i).getUri());
                    }
                }

                // More than 9 distinct URIs goes to the catch and answers "photo_read_failed"; 9
                // is also the cap pickPhotos gives the picker.
                if (uris.size() > 9) {
                    throw new IllegalArgumentException("Too many photos");
                }
                // pendingPhotoResult stays set on this path, so further pickPhotos calls get
                // "busy" until it is cleared, as onDestroy does.
                this.executor.execute(new PhotoReader(uris, this, callback, 4));
            } catch (Exception e) {
                this.pendingPhotoResult = null;
                callback.error("photo_read_failed", "Could not read the selected photos", null);
                return;
            }           
            return;
        }
        
        this.pendingPhotoResult = null;
        callback.success(null);
    }

    @Override
    public final void onDestroy() {
        UpdateManager u = this.updateManager;

        if (u != null) {
            // The update manager gets its busy flag set, its handler removed and a plain shutdown,
            // which lets submitted tasks finish.
            u.busy = true;
            ((FlutterMethodChannel) u.channel).setMethodCallHandler(null);
            u.executor.shutdown();
        }

        // shutdownNow interrupts a running PhotoReader and drops queued ones.
        this.executor.shutdownNow();
        // Answers any pending location request with "cancelled" and frees its listener, signal and
        // timeout.
        this.deliverLocation(null, "cancelled");

        ResultCallback cb = this.pendingPermissionResult;

        if (cb != null) {
            // Pending callbacks are answered so the caller is not left waiting, and each field is
            // cleared after.
            cb.error("cancelled", "Activity closed", null);
        }

        this.pendingPermissionResult = null;
        cb = this.pendingPhotoResult;
        
        if (cb != null) {
            cb.error("cancelled", "Activity closed", null);
        }

        this.pendingPhotoResult = null;

        FlutterMethodChannel channel = this.systemChannel;

        if (channel != null) {
            channel.setMethodCallHandler(null);
        }

        this.systemChannel = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != this.permissionRequestCode) {
            return;
        }

        ResultCallback cb = this.pendingPermissionResult;
        this.pendingPermissionResult = null;

        if (cb != null) {
            // The grant outcome is not passed on; getStatuses reports it.
            cb.success(null);
        }
    }

    public final String getPermissionStatus(String permission) {
        // Rules: granted; else never asked gives "notRequested"; asked with a rationale to show
        // gives "denied"; asked without one gives "openSettingsRequired".
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        else if (!((SharedPreferences)this.preferences.getValue()).getBoolean(permission, false)) {
            return "notRequested";
        }
        else {
            return shouldShowRequestPermissionRationale(permission) ? "denied" : "openSettingsRequired";
        }
    }

    public final void pickPhotos(boolean multiple, ResultCallback cb) {
        if (this.pendingPhotoResult != null) {
            cb.error("busy", "A photo request is active", null);
            return;
        }
        else {
            Intent intent;
            // API 33+ uses the system photo picker, with the multi-select limit capped at min(9,
            // platform limit); older versions use GET_CONTENT with ALLOW_MULTIPLE for several
            // photos or PICK on external images for one.
            if (Build.VERSION.SDK_INT >= 33) {
                intent = new Intent("android.provider.action.PICK_IMAGES");
                if (multiple) {
                    intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", Math.min(9, MediaStore.getPickImagesMaxLimit()));
                }
            }
            else if (multiple) {
                intent = new Intent("android.intent.action.GET_CONTENT").setType("image/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }
            else {
                intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
                
            // Set before launching; if startActivityForResult throws, the field is cleared so
            // later calls are not refused as busy, and the exception goes back to the channel
            // handler.
            this.pendingPhotoResult = cb;
            try {
                this.startActivityForResult(intent, this.photoRequestCode);
            } catch (Exception e) {
                this.pendingPhotoResult = null;
                throw e;
            }
            return;
        }
    }

    public final void requestPermission(String type, ResultCallback cb) {
        if (this.pendingPermissionResult != null) {
            cb.error("busy", "A request is active", null);
            return;
        }
        else {
            String perm;
            String perm1;
            // Only "location" and "notifications" are supported; below API 33 notifications have
            // no runtime permission, so perm1 is null and the request succeeds at once.
            if (StringUtils.areEqual(type, "location")) {
                perm1 = "android.permission.ACCESS_COARSE_LOCATION";
            }
            else {
                if (!StringUtils.areEqual(type, "notifications")) {
                    cb.error("unsupported_permission", "Unsupported request", null);
                    return;
                }

                if (Build.VERSION.SDK_INT >= 33) {
                    perm = "android.permission.POST_NOTIFICATIONS";
                }
                else {
                    perm = null;
                }
                perm1 = perm;
            }

            // An already granted permission also succeeds at once, with no prompt and no flag
            // written.
            if (perm1 != null && checkSelfPermission(perm1) != PackageManager.PERMISSION_GRANTED) {
                // Remember the request so a later denial can be told apart from "notRequested".
                ((SharedPreferences)this.preferences.getValue()).edit().putBoolean(perm1, true).apply();
                // Answered in onRequestPermissionsResult once the system dialog closes.
                this.pendingPermissionResult = cb;
                this.requestPermissions(new String[]{perm1}, this.permissionRequestCode);
                return;
            }
            else {
                cb.success(null);
                return;
            }
        }
    }

    public final List getStatuses() {
        String locStatus = this.getPermissionStatus("android.permission.ACCESS_COARSE_LOCATION");
        
        int sdk = Build.VERSION.SDK_INT;
        boolean serviceEnabled;
        // Location service state comes from isLocationEnabled on API 28+, and from the network
        // provider before that.
        if (sdk >= 28) {
            serviceEnabled = getLocationManager().isLocationEnabled();
        }
        else {
            serviceEnabled = getLocationManager().isProviderEnabled("network");
        }

        boolean notifEnabled = ((NotificationManager) this.getSystemService("notification")).areNotificationsEnabled();

        String notifStatus;
        // Below API 33 there is no runtime notification permission, so the status follows
        // areNotificationsEnabled alone.
        if (sdk >= 33) {
            notifStatus = this.getPermissionStatus("android.permission.POST_NOTIFICATIONS");
        } 
        else {
            if (notifEnabled) {
                notifStatus = "granted";
            }
            else {
                notifStatus = "openSettingsRequired";
            }
        }

        boolean channelEnabled;
        if (sdk >= 26) { 
            NotificationChannel notifChannel = NotificationChannels.getChannel((NotificationManager) this.getSystemService("notification"));
            // A channel counts as enabled only with importance above 0; when getChannel returns
            // null the importance is taken as 0.
            channelEnabled = (notifChannel != null ? notifChannel.getImportance() : 0) > 0;
        }
        else {
            channelEnabled = notifEnabled;
        }

        PowerManager pwrPSvc = (PowerManager) this.getSystemService("power");
        ActivityManager actManager = (ActivityManager) this.getSystemService("activity");

        boolean restricted;
        // Background restriction is only queried on API 28+; earlier it counts as not restricted.
        if (sdk >= 28 && actManager.isBackgroundRestricted()) {
            restricted = true;
        }
        else {
            restricted = false;
        }

        List locActions;
        // Granted offers locate and settings, openSettingsRequired only settings, notRequested or
        // denied request and settings.
        if (locStatus.equals("granted")) {
            locActions = ListUtils.listOf(new String[]{"locate", "settings"});
        }
        else if (locStatus.equals("openSettingsRequired")) {
            locActions = SettingsActions.listOf("settings");
        }
        else {
            locActions = ListUtils.listOf(new String[]{"request", "settings"});
        }

        List notifActions;
        // Request is offered only on API 33+ while the status is notRequested or denied.
        if (sdk >= 33 && (notifStatus.equals("notRequested") || notifStatus.equals("denied"))) {
            notifActions = ListUtils.listOf(new String[]{"request", "settings"});
        }
        else {
            notifActions = SettingsActions.listOf("settings");
        }

        // 20 gives empty actions and flags, with the default time zone ID as detail.
        Map timeStatus = buildStatus(this, "time", "available", null, TimeZone.getDefault().getID(), null, 20);
        Map serviceFlags = Collections.singletonMap("serviceEnabled", serviceEnabled);
        // 8 keeps the actions and the serviceEnabled flag and sets no detail.
        Map locationStatus = buildStatus(this, "location", locStatus, locActions, null, serviceFlags, 8);
        Map appFlags = Collections.singletonMap("appEnabled", notifEnabled);
        Map notificationStatus = buildStatus(this, "notifications", notifStatus, notifActions, null, appFlags, 8);
        // Banners are "available" only when app notifications and the channel are both enabled.
        Map bannerStatus = buildStatus(this, 
        "banners", 
        notifEnabled && channelEnabled ? "available" : "notEnabled", 
        SettingsActions.listOf("settings"), 
        null, 
        null, 
        24);
        String batteryState = restricted ? "notEnabled" : "available";
        List batteryActions = SettingsActions.listOf("settings");
        // Battery flags: background restriction, power-save mode and battery optimization
        // exemption for this package.
        Map batteryFlags = MapUtils.mapOf(
            new KeyValuePair("restricted", restricted), 
            new KeyValuePair("powerSave", pwrPSvc.isPowerSaveMode()), 
            new KeyValuePair("optimizationExempt", pwrPSvc.isIgnoringBatteryOptimizations(getPackageName())));
        // Nine entries in fixed order: time, location, notifications, banners, battery, autostart,
        // microphone, photos, autonomy. Microphone is "granted" or "unknown", never "denied";
        // photos and autonomy use 28, so empty actions and flags and no detail.
        return ListUtils.listOf(new Map[]{timeStatus, locationStatus, notificationStatus, bannerStatus,
                buildStatus(this, "battery", batteryState, batteryActions, null, batteryFlags, 8),
                buildStatus(this, "autostart", "unknown", SettingsActions.listOf("settings"), null, null, 24),
                buildStatus(this, "microphone",
                        checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED ? "granted" : "unknown",
                        SettingsActions.listOf("settings"), null, null, 24),
                buildStatus(this, "photos", "available", null, null, null, 28),
                buildStatus(this, "autonomy", "notEnabled", null, null, null, 28)});
    }
}
