package io.flutter.plugin.editing;

import android.location.LocationManager;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class a_2 {

    /**
     * One current fix from the network provider, handed to consumer on executor.
     */
    public static void p(LocationManager locationManager, CancellationSignal signal, Executor executor, Consumer consumer) {
        locationManager.getCurrentLocation("network", signal, executor, consumer);
    }
}
