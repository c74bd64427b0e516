/*
 * Turns an AudioDeviceInfo into the insertion-ordered map used in device lists and audio states
 * sent to Dart.
 */
package audioevents;

import android.media.AudioDeviceInfo;

import collections.MapUtils;

import java.util.Map;

import values.KeyValuePair;

public final class AudioDeviceMapper {

    /**
     * Keys in order: id, name, type, isInput, isOutput.
     */
    public static Map describe(AudioDeviceInfo info) {
        return MapUtils.mapOf(new KeyValuePair("id", info.getId()),
                new KeyValuePair("name", String.valueOf(info.getProductName())),
                new KeyValuePair("type", info.getType()),
                new KeyValuePair("isInput", info.isSource()),
                new KeyValuePair("isOutput", info.isSink()));
    }
}
