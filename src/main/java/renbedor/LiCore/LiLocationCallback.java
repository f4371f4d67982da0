package renbedor.LiCore;

import android.location.Location;

/**
 * Receives the device's locations.
 */
public interface LiLocationCallback {

    void onLocationReceived(Location location);
}
