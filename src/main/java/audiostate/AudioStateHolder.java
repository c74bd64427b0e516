/*
 * Keeps the audio state most recently sent to Dart so that unchanged states are filtered out. It
 * also holds the device audio is routed to, which AudioDevicesTest shows being cleared when that
 * device is removed.
 */
package audiostate;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;

import audioevents.AudioEventSink;

import checks.StringUtils;

import java.util.Map;

/**
 * Holds the last audio state sent to Dart and the device audio is routed to.
 */
public final class AudioStateHolder {
    public final Context context;
    public final AudioAttributes attributes;
    public final AudioEventSink sink;
    /**
     * Written from outside this class; read when building the next state.
     */
    public AudioDeviceInfo routedDevice;
    /**
     * Null until the first update, so the first non-null state always goes out.
     */
    public Map state;

    public AudioStateHolder(Context context, AudioAttributes attributes, AudioEventSink sink) {
        this.context = context;
        this.attributes = attributes;
        this.sink = sink;
    }

    /**
     * A state equal to the one held is not sent again.
     */
    public final void update(Map state) {
        // Compared with equals, so a newly built map with the same contents counts as unchanged
        // and sends nothing. A null state after null is skipped the same way.
        if (!StringUtils.areEqual(this.state, state)) {
            this.state = state;
            sink.send("onAudioStateChanged", state);
        }
    }
}
