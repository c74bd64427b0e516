/*
 * Forwards a one-shot location request to LocationManager, fixing the provider and leaving
 * threading and cancellation to the caller.
 */
package app.update;

import android.location.LocationManager;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class LocationRequests {

    /**
     * One current fix from the network provider, handed to consumer on executor.
     */
    public static void getCurrentLocation(LocationManager locationManager, CancellationSignal signal, Executor executor, Consumer consumer) {
        // Only "network" is asked, so no other provider is consulted here.
        locationManager.getCurrentLocation("network", signal, executor, consumer);
    }
}
