/*
 * Dispatches Dart's three update methods to UpdateManager off the calling thread. A call is
 * checked first against the known method names, then against the manager's busy flag. Only then is
 * it queued on the manager's executor. The return value or exception is posted back through the
 * manager's handler, so each reply reaches Dart from the thread that handler runs on.
 */
package app.update;

import channels.FlutterMethodChannel;

import java.util.Map;

import results.ResultCallback;

/**
 * The "unlasting/updates" handler: each call runs on the manager's executor and its reply is
 * posted to the main thread. Once the manager is busy (closed), new calls get "busy".
 */
public final class UpdateChannelHandler implements FlutterMethodChannel.Handler {
    public final int type;
    public final Object target;

    public UpdateChannelHandler(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onMethodCall(String method, Object arguments, ResultCallback result) {
        UpdateManager manager = (UpdateManager) target;
        // Unknown methods get notImplemented before busy is read, so a closed manager still
        // answers them notImplemented rather than busy.
        if (!method.equals("getDownloadStatus") && !method.equals("startDownload") && !method.equals("installUpdate")) {
            result.notImplemented();
            return;
        }
        if (manager.busy) {
            result.error("busy", "Updates are closed", null);
            return;
        }
        // Queued instead of run inline, so the manager's methods never run on the thread
        // delivering the call.
        manager.executor.execute(() -> {
            try {
                // Only startDownload reads the arguments, which must be a Map; the other two
                // ignore them.
                Object reply = method.equals("getDownloadStatus") ? manager.getDownloadStatus()
                        : method.equals("startDownload") ? manager.startDownload((Map) arguments)
                        : manager.installUpdate();
                manager.handler.post(() -> result.success(reply));
            } catch (Exception e) {
                // Any Exception, including a ClassCastException from non-Map arguments, becomes an
                // update_failed error carrying the exception's message.
                manager.handler.post(() -> result.error("update_failed", e.getMessage(), null));
            }
        });
    }
}
