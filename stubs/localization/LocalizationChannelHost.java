/*
 * Stand-in for Flutter's Android embedding: the "flutter/localization" channel. Calls that Dart
 * sends on it go to handler.
 */
package localization;

import channels.BinaryMessenger;
import channels.FlutterMethodChannel;

public final class LocalizationChannelHost {
    public final FlutterMethodChannel channel;
    public FlutterMethodChannel.Handler handler;

    public LocalizationChannelHost(BinaryMessenger messenger) {
        channel = new FlutterMethodChannel(messenger, "flutter/localization");
        channel.setMethodCallHandler((method, arguments, result) -> {
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(method, arguments, result);
            }
        });
    }
}
