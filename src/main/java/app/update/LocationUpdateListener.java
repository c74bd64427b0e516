/*
 * Relays location-manager callbacks to the activity. Each new fix is delivered with no error code.
 * A disabled provider is delivered as a null location with "location_unavailable". Enabled
 * providers and status changes deliver nothing.
 */
package app.update;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.pelvotra.echo.MainActivity;

public final class LocationUpdateListener implements LocationListener {
    public final MainActivity activity;

    public LocationUpdateListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // getClass() throws NullPointerException for a null location, before anything is
        // delivered.
        location.getClass();
        this.activity.deliverLocation(location, null);
    }

    @Override
    public final void onProviderDisabled(String string) {
        string.getClass();
        this.activity.deliverLocation(null, "location_unavailable");
    }

    @Override
    public final void onProviderEnabled(String string) {
        string.getClass();
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
