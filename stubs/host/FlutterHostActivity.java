/*
 * Stand-in for Flutter's Android embedding: the activity that hosts the Flutter engine. It makes
 * the stand-in messenger and hands it to configureFlutterEngine.
 */
package host;

import android.app.Activity;
import android.os.Bundle;

import q0.j_2;

public class FlutterHostActivity extends Activity {
    public j_2 messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new j_2();
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(j_2 messenger) {
    }
}
