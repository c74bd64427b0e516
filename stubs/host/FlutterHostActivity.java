/*
 * Stand-in for Flutter's Android embedding: the activity that hosts the Flutter engine. It makes
 * the stand-in messenger and hands it to configureFlutterEngine.
 */
package host;

import android.app.Activity;
import android.os.Bundle;

import channels.BinaryMessenger;

public class FlutterHostActivity extends Activity {
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        configureFlutterEngine(messenger);
    }

    /**
     * Empty here; Flutter's FlutterActivity registers generated plugins by default.
     */
    public void configureFlutterEngine(BinaryMessenger messenger) {
    }
}
