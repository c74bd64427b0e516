/*
 * Holds the audio manager and the set of connected input devices that the type-0
 * AudioDeviceDispatcher maintains, and acts as a broadcast receiver for SCO audio state updates.
 * The constructor builds the intent filter, which the caller passes to registerReceiver, and the
 * caller also sets deviceListener and registers it for device callbacks.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Iterator;

import sco.ScoListener;

public final class ScoStateReceiver extends BroadcastReceiver {

    /**
     * Set by the creator after construction to a type-0 dispatcher that points back at this
     * receiver.
     */
    public AudioDeviceDispatcher deviceListener;

    public boolean scoStarted;

    public final Context context;

    public final IntentFilter filter;

    public final AudioManager audioManager;

    /**
     * Listeners walked when SCO reports connected or disconnected.
     */
    public final HashSet scoCallbacks;

    /**
     * Input devices currently connected, without telephony, remote submix or echo reference; read
     * and written only by the dispatcher callbacks.
     */
    public final HashSet connectedDevices;

    public ScoStateReceiver(Context context) {
        this.context = context;
        this.filter = new IntentFilter();
        Object systemService = context.getSystemService("audio");
        this.audioManager = (AudioManager) systemService;
        this.scoCallbacks = new HashSet();
        this.connectedDevices = new HashSet();
        // The filter only gets this SCO action, so a receiver registered with it is called for SCO
        // audio state changes only.
        this.filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without the state extra reads as SCO_AUDIO_STATE_ERROR and lands in default,
        // which does nothing.
        switch (intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", AudioManager.SCO_AUDIO_STATE_ERROR)) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                for (Iterator iterator = this.scoCallbacks.iterator(); iterator.hasNext(); ((ScoListener) iterator.next()).getClass()) { }
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                for (Iterator iterator1 = this.scoCallbacks.iterator(); iterator1.hasNext(); ((ScoListener) iterator1.next()).getClass()) { }
                // fall through
            default:
                break;
        }
    }
}
