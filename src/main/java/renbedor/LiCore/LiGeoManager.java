/*
 * Wraps Android's LocationManager to report device locations to a callback. The constructor checks
 * for a location permission, caches the system service and registers itself as the instance that
 * getInstance returns. The provider flags feed providers(), which every request reads, so a
 * provider that is switched off here or disabled on the device is skipped. Changing the flags
 * while automatic updates run re-registers them. Requested fixes arrive in onLocationChanged and
 * go to the current listener, while getSingleLocation answers its own callback at once from cached
 * fixes.
 */
package renbedor.LiCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's location, from the GPS and network providers of Android's LocationManager.
 */
public class LiGeoManager extends LiCoreManager implements LocationListener {

    /**
     * Holds the most recently constructed manager; each new construction replaces it.
     */
    private static LiGeoManager instance;

    private final LocationManager locationManager;
    private LiLocationCallback mListener;
    /**
     * Both providers are used by default.
     */
    private boolean useGps = true;
    private boolean useNetwork = true;
    /**
     * Records whether updates are registered, so that setProvider knows whether to re-register.
     */
    private boolean automaticUpdates;
    /**
     * This and the time interval stay zero until set, and they are read only when updates start;
     * they must be set before startAutomaticUpdates or a provider change to take effect.
     */
    private float mMinDistance;
    private long mMinTimeUpdate;

    /**
     * @throws LiErrorHandler MISSING_LOCATION_PERMISSION when the app holds no location permission
     */
    public LiGeoManager(LiLocationCallback listener) throws LiErrorHandler {
        // Either permission is enough; it throws only when both are missing, before instance is
        // set, so a failed construction leaves any previous instance in place.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION, "Location permission is missing");
        }
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mListener = listener;
        instance = this;
    }

    /**
     * @return the manager initialization built, or null when there is none
     */
    public static LiGeoManager getInstance() {
        return instance;
    }

    /**
     * @return the enabled providers this manager is set to use
     */
    private List<String> providers() {
        List<String> providers = new ArrayList<String>();
        // A provider is used only if it is both chosen here and enabled on the device.
        if (useGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (useNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        // The list can be empty, in which case requests do nothing and getSingleLocation never
        // calls back.
        return providers;
    }

    /**
     * Gives the callback the newest location the providers last knew.
     */
    public void getSingleLocation(LiLocationCallback callback) {
        Location newest = null;
        for (String provider : providers()) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The newest fix is chosen by its time; on a tie the first one found wins, with GPS
            // checked before network.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // With no cached fix or a null callback, nothing is called at all.
        if (newest != null && callback != null) {
            callback.onLocationReceived(newest);
        }
    }

    /**
     * Asks each provider for one new location.
     */
    public void updateSingleLocation() {
        for (String provider : providers()) {
            // These answers go to onLocationChanged and then to mListener, not to any callback
            // passed per call.
            locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    public void startAutomaticUpdates() {
        automaticUpdates = true;
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, mMinTimeUpdate, mMinDistance, this, Looper.getMainLooper());
        }
    }

    public void stopAutomaticUpdates() {
        automaticUpdates = false;
        // Removes every request registered with this listener, including pending single updates.
        locationManager.removeUpdates(this);
    }

    /**
     * Ends every update and drops the callback.
     */
    public void unregisterFromLocationUpdates() {
        stopAutomaticUpdates();
        // After this, onLocationChanged drops any fix that still arrives.
        mListener = null;
    }

    private void setProvider(boolean gps, boolean network) {
        useGps = gps;
        useNetwork = network;
        // Updates are re-registered only if they were running; removing them first makes a newly
        // disabled provider stop.
        if (automaticUpdates) {
            locationManager.removeUpdates(this);
            startAutomaticUpdates();
        }
    }

    public void setEnableGps() {
        setProvider(true, useNetwork);
    }

    public void setDisableGps() {
        setProvider(false, useNetwork);
    }

    public void setEnableNetwork() {
        setProvider(useGps, true);
    }

    public void setDisableNetwork() {
        setProvider(useGps, false);
    }

    public void setListener(LiLocationCallback listener) {
        mListener = listener;
    }

    public void setmMinDistance(float minDistance) {
        mMinDistance = minDistance;
    }

    public void setmMinTimeUpdate(long minTime) {
        mMinTimeUpdate = minTime;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Needed because unregisterFromLocationUpdates clears the listener.
        if (mListener != null) {
            mListener.onLocationReceived(location);
        }
    }
}
