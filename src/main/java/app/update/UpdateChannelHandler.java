package app.update;

import android.os.Handler;

import channels.FlutterMethodChannel;

import java.util.Map;
import java.util.concurrent.ExecutorService;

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
        if (!method.equals("getDownloadStatus") && !method.equals("startDownload") && !method.equals("installUpdate")) {
            result.notImplemented();
            return;
        }
        if (manager.busy) {
            result.error("busy", "Updates are closed", null);
            return;
        }
        Handler handler = (Handler) manager.handler;
        ((ExecutorService) manager.executor).execute(() -> {
            try {
                Object reply = method.equals("getDownloadStatus") ? manager.getDownloadStatus()
                        : method.equals("startDownload") ? manager.startDownload((Map) arguments)
                        : manager.installUpdate();
                handler.post(() -> result.success(reply));
            } catch (Exception e) {
                handler.post(() -> result.error("update_failed", e.getMessage(), null));
            }
        });
    }
}
