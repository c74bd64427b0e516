/*
 * Builds the audio state map. It asks AudioManager for every output device, describes each with
 * AudioDeviceMapper, and pairs the list with the described routed device.
 */
package audiostate;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import audioevents.AudioDeviceMapper;

import collections.MapUtils;

import java.util.ArrayList;
import java.util.Map;

import values.KeyValuePair;

public final class AudioStateFactory {

    /**
     * Keys: routedDevice (null when none) and outputs, every output device described.
     */
    public static Map create(Context context, AudioAttributes attributes, AudioDeviceInfo routed) {
        // "audio" is the system service name for AudioManager.
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        ArrayList outputs = new ArrayList();
        // Every output is listed, including the routed one, so a routed output appears both under
        // routedDevice and inside outputs.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            outputs.add(AudioDeviceMapper.describe(device));
        }
        // A null routed device still yields the routedDevice key, mapped to null; it is never left
        // out.
        return MapUtils.mapOf(new KeyValuePair("routedDevice", routed == null ? null : AudioDeviceMapper.describe(routed)),
                new KeyValuePair("outputs", outputs));
    }
}
