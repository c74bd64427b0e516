/*
 * Thin wrapper that sends an audio event to Dart as a method invocation on one channel.
 */
package audioevents;

import channels.FlutterMethodChannel;

/**
 * Sends audio events to Dart on its channel.
 */
public final class AudioEventSink {
    public final FlutterMethodChannel channel;

    public AudioEventSink(FlutterMethodChannel channel) {
        this.channel = channel;
    }

    public final void send(String method, Object arguments) {
        // Passes null as the result callback, so Dart's answer is never examined.
        channel.invokeMethod(method, arguments, null);
    }
}
