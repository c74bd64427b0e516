/*
 * Stand-in for Flutter's Android embedding: the binary messenger. It plays the Dart side, which
 * is not in this repository: call delivers Dart's method calls to the handlers, and sent records
 * what Android sends to Dart.
 */
package channels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import results.ResultCallback;

public final class BinaryMessenger {
    public final Map<String, FlutterMethodChannel> channels = new HashMap<>();
    /** Each entry is channel, method and arguments. */
    public final List<List<Object>> sent = new ArrayList<>();

    /** What Dart's invokeMethod does. */
    public void call(String channel, String method, Object arguments, ResultCallback result) {
        FlutterMethodChannel target = channels.get(channel);
        if (target == null || target.handler == null) {
            result.notImplemented();
            return;
        }
        try {
            target.handler.onMethodCall(method, arguments, result);
        } catch (RuntimeException e) {
            // Flutter sends the same code and message plus a stack trace; this stub gives no
            // details.
            result.error("error", e.getMessage(), null);
        }
    }
}
