/*
 * Passes one location result on to the activity. A null result becomes a null location with the
 * "location_unavailable" code, so each call delivers either a location or that error.
 */
package app.update;

import android.location.Location;

import com.pelvotra.echo.MainActivity;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer {
    public final MainActivity activity;

    public LocationConsumer(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object object) {
        Location location = (Location) object;
        MainActivity mainActivity = this.activity;
        if (location == null) {
            mainActivity.deliverLocation(null, "location_unavailable");
        } else {
            mainActivity.deliverLocation(location, null);
        }
    }
}
