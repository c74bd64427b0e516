/*
 * Stand-in for Flutter's Android embedding: a method channel on the stand-in BinaryMessenger.
 */
package channels;

import java.util.Arrays;

import results.ResultCallback;

public final class FlutterMethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public Handler handler;

    public FlutterMethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        // This registers on construction; Flutter's MethodChannel registers only when a handler is
        // set.
        messenger.channels.put(name, this);
    }

    /** A null handler detaches the channel. */
    public void setMethodCallHandler(Handler handler) {
        this.handler = handler;
    }

    /** No Dart side runs here, so the call is only recorded and result is never answered. */
    public void invokeMethod(String method, Object arguments, ResultCallback result) {
        messenger.sent.add(Arrays.asList(name, method, arguments));
    }

    public interface Handler {
        void onMethodCall(String method, Object arguments, ResultCallback result);
    }
}
