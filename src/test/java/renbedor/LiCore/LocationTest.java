/*
 * Robolectric tests of the SDK's location calls against a shadowed LocationManager. They cover
 * last-known and single-fix lookups, automatic updates with distance and time limits, turning
 * providers on and off, and calls that do nothing when permission is denied or location is off in
 * LiConfig. enableLocation runs before each test: it turns location on in LiConfig and makes both
 * providers available with permissions granted. Each test then initializes the SDK itself, so the
 * geo manager is built under those settings.
 */
package renbedor.LiCore;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renbedor.RenbedorManager.LiConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLocationManager.RoboLocationRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renbedor.SdkTestBase;

public class LocationTest extends SdkTestBase {

    /**
     * Collects every location handed to a callback; the tests check its size and contents.
     */
    private final List<Location> received = new ArrayList<Location>();
    private ShadowLocationManager locations;

    @Before
    public void enableLocation() {
        LiConfig.EnableLocation = true;
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /**
     * Every fix shares one longitude, so tests tell fixes apart by latitude and time.
     */
    private static Location location(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(34);
        location.setTime(time);
        return location;
    }

    /**
     * Returns the requestLocationUpdates registrations the shadow recorded for one provider.
     */
    private List<RoboLocationRequest> requests(String provider) {
        return locations.getLegacyLocationRequests(provider);
    }

    @Test
    public void getLocationGivesNewestLastLocationAndUpdateLocationAsksOneFix() throws Exception {
        initialize();
        Location gps = location(GPS_PROVIDER, 31, 1000);
        Location network = location(NETWORK_PROVIDER, 32, 2000);
        // The network fix has time 2000 against GPS's 1000, so getLocation must return the network
        // one.
        locations.setLastKnownLocation(GPS_PROVIDER, gps);
        locations.setLastKnownLocation(NETWORK_PROVIDER, network);

        Renbedor.getLocation(received::add);
        assertEquals(Collections.singletonList(network), received);

        received.clear();
        Renbedor.setLocatoinCallback(received::add);
        Renbedor.updateLocation();
        // updateLocation must register a single-shot GPS request, and the simulated fix must then
        // reach the callback set through setLocatoinCallback.
        assertTrue(requests(GPS_PROVIDER).get(0).isSingleShot());
        Location fix = location(GPS_PROVIDER, 33, 3000);
        locations.simulateLocation(fix);
        waitFor("fix", () -> !received.isEmpty());
        assertEquals(fix.getLatitude(), received.get(0).getLatitude(), 0);
    }

    @Test
    public void automaticUpdatesUseTimeAndDistanceUntilStoppedOrUnregistered() throws Exception {
        initialize();
        Renbedor.setLocatoinCallback(received::add);
        Renbedor.setMinimumDistance(25f);
        Renbedor.setMinimumTime(5000);
        Renbedor.startAutomaticLocationUpdate();

        // The 5000 ms interval and 25 m distance must appear on both providers' requests, and both
        // requests must repeat.
        for (String provider : new String[] {GPS_PROVIDER, NETWORK_PROVIDER}) {
            RoboLocationRequest request = requests(provider).get(0);
            assertEquals(5000, request.getIntervalMillis());
            assertEquals(25f, request.getMinUpdateDistanceMeters(), 0);
            assertFalse(request.isSingleShot());
        }
        locations.simulateLocation(location(NETWORK_PROVIDER, 31, 1000));
        waitFor("update", () -> received.size() == 1);

        Renbedor.stopAutomaticLocationUpdate();
        // Stopping must remove every listener from the manager.
        assertEquals(0, locations.getLocationUpdateListeners().size());

        Renbedor.startAutomaticLocationUpdate();
        // Unregistering removes listeners too. The later updateLocation and simulated fix must
        // deliver nothing, so the count stays at the single earlier update.
        Renbedor.unregisterFromLocationUpdates();
        assertEquals(0, locations.getLocationUpdateListeners().size());
        Renbedor.updateLocation();
        locations.simulateLocation(location(NETWORK_PROVIDER, 33, 3000));
        waitFor("delivery", () -> true);
        assertEquals(1, received.size());
    }

    @Test
    public void disabledProvidersAreLeftOutOfTheRequests() throws Exception {
        initialize();
        Renbedor.startAutomaticLocationUpdate();

        // Turning a provider off while updates run drops its request at once and leaves the other
        // one; turning it back on restores one request.
        Renbedor.disableGps();
        assertEquals(0, requests(GPS_PROVIDER).size());
        assertEquals(1, requests(NETWORK_PROVIDER).size());
        Renbedor.disableNetwork();
        assertEquals(0, requests(NETWORK_PROVIDER).size());
        Renbedor.enableGps();
        assertEquals(1, requests(GPS_PROVIDER).size());
        Renbedor.enableNetwork();
        assertEquals(1, requests(NETWORK_PROVIDER).size());

        // a provider the device has turned off is not asked either
        locations.setProviderEnabled(GPS_PROVIDER, false);
        // The provider was switched off after updates had started, so a fresh start is needed for
        // it to be left out.
        Renbedor.stopAutomaticLocationUpdate();
        Renbedor.startAutomaticLocationUpdate();
        assertEquals(0, requests(GPS_PROVIDER).size());
    }

    /**
     * With a last-known fix available, no location call may deliver a location or register a
     * listener.
     */
    private void assertLocationCallsDoNothing() {
        locations.setLastKnownLocation(GPS_PROVIDER, location(GPS_PROVIDER, 31, 1000));
        Renbedor.setLocatoinCallback(received::add);
        Renbedor.getLocation(received::add);
        Renbedor.updateLocation();
        Renbedor.startAutomaticLocationUpdate();
        assertEquals(0, received.size());
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void withoutPermissionInitializationCompletesAndLocationCallsDoNothing() throws Exception {
        // Permission is denied before initialize, so the geo manager fails to start and logs it
        // while initialization goes on.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ShadowLog.clear();
        initialize();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Geo Manager Not Started")));
        assertLocationCallsDoNothing();
    }

    @Test
    public void locationDisabledInConfigBuildsNoGeoManager() throws Exception {
        // Overrides the flag that enableLocation set, so initialize builds no geo manager even
        // though permissions are granted.
        LiConfig.EnableLocation = false;
        initialize();
        assertLocationCallsDoNothing();
    }
}
