/*
 * Casts its target to MainActivity and delivers a null location with a null code. Any other target
 * makes the cast throw.
 */
package tasks;

import com.pelvotra.echo.MainActivity;

/**
 * Ends a location request that got no fix in time; the null code falls back to
 * "location_unavailable".
 */
public final class LocationTimeoutTask implements Runnable {
    public final int type;
    public final Object target;

    public LocationTimeoutTask(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        ((MainActivity) target).deliverLocation(null, null);
    }
}
