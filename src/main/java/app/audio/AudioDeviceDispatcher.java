/*
 * Reacts to audio devices being connected or disconnected, with one callback class serving three
 * uses picked by the type number given at construction. Type 0 keeps the shared input-device set
 * of a ScoStateReceiver current and starts or stops Bluetooth SCO from it. Type 1 describes each
 * device and sends the list to an AudioEventSink. Any other type rebuilds the audio state of an
 * AudioStateHolder. The target must match the type, because each branch casts it on every call.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import audioevents.AudioDeviceMapper;
import audioevents.AudioEventSink;

import arrays.ArrayUtils;

import collections.CollectionUtils;

import audiostate.AudioStateFactory;
import audiostate.AudioStateHolder;

public final class AudioDeviceDispatcher extends AudioDeviceCallback {
    /**
     * Chooses the branch in both callbacks: 0 needs a ScoStateReceiver target, 1 an
     * AudioEventSink, and any other value an AudioStateHolder; a mismatched pair throws
     * ClassCastException on the first device change.
     */
    public final int type;
    public final Object target;

    public AudioDeviceDispatcher(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        switch (type) {
            case 0: {
                ScoStateReceiver receiver = (ScoStateReceiver) target;
                // Input devices only; telephony (18), remote submix (25) and echo reference (28) are skipped.
                ArrayList sources = new ArrayList();
                for (AudioDeviceInfo audioDeviceInfo : Arrays.asList(addedDevices)) {
                    if (audioDeviceInfo.isSource() && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_TELEPHONY && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_ECHO_REFERENCE) {
                        sources.add(audioDeviceInfo);
                    }
                }
                // connectedDevices is a HashSet, so a device reported again is not stored twice;
                // the set outlives single calls and is shrunk by onAudioDevicesRemoved.
                receiver.connectedDevices.addAll(sources);
                HashSet connectedDevices = receiver.connectedDevices;
                boolean contains = false;
                // The scan covers the whole set, not only this call's devices, so an SCO input
                // added earlier still counts; because only source devices enter the set, just
                // input-side SCO devices are found.
                if (!connectedDevices.isEmpty()) {
                    Iterator it = connectedDevices.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        if (((AudioDeviceInfo) it.next()).getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            contains = true;
                            break;
                        }
                    }
                }
                // Start SCO once a Bluetooth SCO device (type 7) is connected.
                if (contains) {
                    AudioManager audioManager = receiver.audioManager;
                    // The two checks keep repeated additions from restarting SCO: the start is
                    // requested only when the platform allows SCO outside a call and it is not
                    // already on.
                    if (audioManager.isBluetoothScoAvailableOffCall() && !audioManager.isBluetoothScoOn()) {
                        audioManager.startBluetoothSco();
                    }
                }
                break;
            }
            case 1: {
                ArrayList devices = new ArrayList();
                // Unlike type 0 there is no filter here, so output devices and the skipped types
                // are forwarded too; the list keeps the order of the platform array.
                for (AudioDeviceInfo audioDeviceInfo : addedDevices) {
                    devices.add(AudioDeviceMapper.describe(audioDeviceInfo));
                }
                ((AudioEventSink) target).send("onAudioDevicesAdded", devices);
                break;
            }
            default: {
                AudioStateHolder audioStateHolder = (AudioStateHolder) target;
                // Which devices were added is ignored; the state is rebuilt only from the holder's
                // context, attributes and current routed device.
                audioStateHolder.update(AudioStateFactory.create(audioStateHolder.context, audioStateHolder.attributes, audioStateHolder.routedDevice));
                break;
            }
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        switch (type) {
            case 0: {
                ScoStateReceiver receiver = (ScoStateReceiver) target;
                ArrayList sources = new ArrayList();
                for (AudioDeviceInfo audioDeviceInfo : Arrays.asList(removedDevices)) {
                    // Same filter as on addition, so only devices that could have entered the set
                    // are taken out of it.
                    if (audioDeviceInfo.isSource() && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_TELEPHONY && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_REMOTE_SUBMIX && audioDeviceInfo.getType() != AudioDeviceInfo.TYPE_ECHO_REFERENCE) {
                        sources.add(audioDeviceInfo);
                    }
                }
                // The list is turned into a set before removeAll, and removing a device that is
                // not in the set changes nothing.
                receiver.connectedDevices.removeAll(CollectionUtils.toSet(sources));
                HashSet connectedDevices = receiver.connectedDevices;
                boolean contains = false;
                if (!connectedDevices.isEmpty()) {
                    Iterator it = connectedDevices.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        if (((AudioDeviceInfo) it.next()).getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            contains = true;
                            break;
                        }
                    }
                }
                // Stop SCO when no Bluetooth SCO device is left.
                if (!contains) {
                    AudioManager audioManager = receiver.audioManager;
                    // This runs after every removal that leaves no SCO input, even when an
                    // unrelated device went away, so the isBluetoothScoOn check keeps an already
                    // stopped SCO link from being stopped again.
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.stopBluetoothSco();
                    }
                }
                break;
            }
            case 1: {
                ArrayList devices = new ArrayList();
                // Mirrors the added case: every removed device is described and sent under
                // "onAudioDevicesRemoved".
                for (AudioDeviceInfo audioDeviceInfo : removedDevices) {
                    devices.add(AudioDeviceMapper.describe(audioDeviceInfo));
                }
                ((AudioEventSink) target).send("onAudioDevicesRemoved", devices);
                break;
            }
            default: {
                AudioStateHolder audioStateHolder = (AudioStateHolder) target;
                // The routed device is cleared before the rebuild so the new state is not built
                // around a device that is gone; other removals keep it.
                if (ArrayUtils.contains(removedDevices, audioStateHolder.routedDevice)) {
                    audioStateHolder.routedDevice = null;
                }
                audioStateHolder.update(AudioStateFactory.create(audioStateHolder.context, audioStateHolder.attributes, audioStateHolder.routedDevice));
                break;
            }
        }
    }

}
