/*
 * Hands the callback the freshest of the last known fixes from every enabled location provider. It
 * runs synchronously on the caller's thread and never asks for a new fix.
 */
package session;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives the screen the device's newest known location (null when there is none), which goes with
 * approvals and rejections.
 */
public class SessionHelper {

    public interface LocationCallback {
        void onLocation(Location location);
    }

    private final LocationManager locationManager;

    public SessionHelper(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void checkSession(LocationCallback callback) {
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only a strictly later time wins, so when two fixes share a time the provider
                // listed first is kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the callback still runs, with null.
            newest = null;
        }
        callback.onLocation(newest);
    }
}
