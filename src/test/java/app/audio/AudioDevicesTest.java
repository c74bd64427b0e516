/*
 * Robolectric tests for MainActivity's reaction to audio devices coming and going: Bluetooth SCO
 * start and stop, device lists sent to Dart, and the audio state with its routed device. Devices
 * are built with AudioDeviceInfoBuilder, then edited through reflection on their hidden port to
 * fix role, id and type. Before each test, the system audio service is replaced by a proxy that
 * logs every call. After each test, the static field is set back to null so the proxy does not
 * leak into the next test.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.IAudioService;

import audioevents.AudioEventSink;

import audiostate.AudioStateHolder;

import com.pelvotra.echo.MainActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioDevicesTest {
    MainActivity activity;
    ShadowAudioManager audio;
    /** Calls that reach the system audio service: SCO start and stop are not shadowed. */
    final List<String> serviceCalls = new ArrayList<>();

    @Before
    public void launch() {
        // setup runs create, start and resume, so whatever MainActivity registers at launch is in
        // place before devices change.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = shadowOf((AudioManager) activity.getSystemService("audio"));
        // Replacing the static sService routes AudioManager's service calls to this proxy, whose
        // log is what the SCO test asserts on.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(
                IAudioService.class.getClassLoader(), new Class[]{IAudioService.class}, (proxy, method, args) -> {
                    serviceCalls.add(method.getName());
                    // Only boolean and int returns get a default; object and void returns get
                    // null.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                }));
    }

    @After
    public void restoreService() {
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    }

    /**
     * Sets the port's role and the handle id through reflection, so each device carries a known id
     * that the tests read back; the role written here is the one the tests use for outputs.
     */
    static AudioDeviceInfo output(int type, int id) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mRole", 2);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return info;
    }

    /**
     * Starts from an output to reuse the id setup. It then rewrites the port type into its
     * internal input form with AudioDeviceInfo's own converter, and switches the role.
     */
    static AudioDeviceInfo input(int type, int id) {
        AudioDeviceInfo info = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, id);
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                "convertDeviceTypeToInternalInputDevice", ClassParameter.from(int.class, type)));
        ReflectionHelpers.setField(port, "mRole", 1);
        return info;
    }

    /**
     * Each recorded send is [channel, method, arguments]; this keeps those on the audio channel
     * with the given method.
     */
    List<List<Object>> sent(String method) {
        List<List<Object>> sent = new ArrayList<>();
        for (List<Object> call : activity.messenger.sent) {
            if (call.get(0).equals("unlasting/audio") && call.get(1).equals(method)) {
                sent.add(call);
            }
        }
        return sent;
    }

    @Test
    public void scoRunsWhileAScoInputIsConnected() {
        // With SCO available off call, a telephony input and a SCO output alone start nothing, as
        // the assertion below checks.
        audio.setIsBluetoothScoAvailableOffCall(true);
        audio.addInputDevice(input(AudioDeviceInfo.TYPE_TELEPHONY, 1), true);
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 2), true);
        assertEquals(List.of(), serviceCalls);

        // Only the SCO-type input triggers startBluetoothSco.
        AudioDeviceInfo headset = input(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3);
        audio.addInputDevice(headset, true);
        assertEquals(List.of("startBluetoothSco"), serviceCalls);
        ((AudioManager) activity.getSystemService("audio")).setBluetoothScoOn(true);
        // Removing the SCO input then stops SCO.
        audio.removeInputDevice(headset, true);
        assertEquals(List.of("startBluetoothSco", "stopBluetoothSco"), serviceCalls);
    }

    @Test
    public void dartHearsEachDeviceAddedAndRemoved() {
        // The true argument asks the shadow to notify registered device callbacks, which is how
        // the activity hears of the change.
        AudioDeviceInfo speaker = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 4);
        audio.addOutputDevice(speaker, true);
        audio.removeOutputDevice(speaker, true);

        // Mirrors AudioDeviceMapper.describe for the speaker: the id 4 set through reflection, the
        // speaker type, and output only. Map.equals ignores order.
        Map described = Map.of("id", 4, "name", String.valueOf(speaker.getProductName()),
                "type", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "isInput", false, "isOutput", true);
        List<List<Object>> added = sent("onAudioDevicesAdded");
        // Only the last added batch is checked, since earlier onAudioDevicesAdded sends may exist.
        // Removal must be the single onAudioDevicesRemoved send.
        assertEquals(List.of(described), added.get(added.size() - 1).get(2));
        assertEquals(List.of(List.of("unlasting/audio", "onAudioDevicesRemoved", List.of(described))), sent("onAudioDevicesRemoved"));
    }

    @Test
    public void stateChangesReachDartAndDropARemovedRoute() {
        AudioDeviceInfo speaker = output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 5);
        audio.addOutputDevice(speaker, true);
        List<List<Object>> changes = sent("onAudioStateChanged");
        // The latest state's outputs list the speaker with id 5 first.
        List outputs = (List) ((Map) changes.get(changes.size() - 1).get(2)).get("outputs");
        assertEquals(5, ((Map) outputs.get(0)).get("id"));
        audio.addInputDevice(input(AudioDeviceInfo.TYPE_BUILTIN_MIC, 6), true);
        // Adding an input leaves the state equal to the last one sent, so the count of
        // onAudioStateChanged sends does not grow.
        assertEquals(changes.size(), sent("onAudioStateChanged").size());

        // A second holder sending on the same audio channel, with null attributes, so the test can
        // set its routed device directly.
        AudioStateHolder holder = new AudioStateHolder(activity, null,
                new AudioEventSink(activity.messenger.channels.get("unlasting/audio")));
        ((AudioManager) activity.getSystemService("audio")).registerAudioDeviceCallback(new AudioDeviceDispatcher(2, holder), null);
        holder.routedDevice = speaker;
        // Removing the routed speaker must clear routedDevice and send a state whose routedDevice
        // key is present but null.
        audio.removeOutputDevice(speaker, true);
        assertNull(holder.routedDevice);
        changes = sent("onAudioStateChanged");
        Map state = (Map) changes.get(changes.size() - 1).get(2);
        assertTrue(state.containsKey("routedDevice"));
        assertNull(state.get("routedDevice"));
    }
}
