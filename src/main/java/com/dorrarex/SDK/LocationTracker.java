/*
 * Gives the SDK one shared source of device location. The constructor asks the system
 * LocationManager for the best enabled provider that meets coarse, low-power criteria.
 * startUpdates registers a single static listener for that provider on the main looper, and
 * stopUpdates removes it. The listener overwrites a static last location on each fix.
 * getLastLocation replaces that value with the provider's last known fix when the provider is
 * enabled, so callers get the newest value seen, which may be null. All of this state is static
 * and shared.
 */
package com.dorrarex.SDK;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Lazy singleton. The holder class builds the instance on the first getInstance call, taking the
 * context from Dorrarex.sharedInstance() at that time.
 */
class LocationTracker {
    /**
     * Assigned in the constructor and used by every instance method, so getInstance must run
     * before anything uses the manager.
     */
    private static LocationManager locationManager;
    /**
     * Read when the single instance is built, so Dorrarex.sharedInstance() must already have a
     * device tracker with an activity before the first getInstance call.
     */
    private final Context context = Dorrarex.sharedInstance().getDeviceTracker().getActivity();
    /**
     * GPS is only the starting value. The constructor replaces it with getBestProvider's answer,
     * which is null when no enabled provider matches; getLastLocation then skips its refresh.
     */
    private static String provider = LocationManager.GPS_PROVIDER;
    private static Location lastLocation;
    private final static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Overwritten on every fix and also by getLastLocation, so it holds whichever of the
            // two wrote last.
            lastLocation = location;
            CentrixLogger.debug("Dorrarex", "onLocationChanged() called with: location = [" + location + "]");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            CentrixLogger.debug("Dorrarex", "onStatusChanged() called with: s = [" + s + "], i = [" + i + "], bundle = [" + bundle + "]");
        }

        @Override
        public void onProviderEnabled(String s) {
            CentrixLogger.debug("Dorrarex", "onProviderEnabled() called with: s = [" + s + "]");
        }

        @Override
        public void onProviderDisabled(String s) {
            CentrixLogger.debug("Dorrarex", "onProviderDisabled() called with: s = [" + s + "]");
        }
    };

    public static LocationTracker getInstance() {
        return LocationTracker.SingletonHolder.INSTANCE;
    }

    private LocationTracker() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Define the criteria used to select the location provider
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // get the best enabled provider
        provider = locationManager.getBestProvider(criteria, true);
    }

    /**
     * Registers the shared listener with the chosen provider, the twin of stopUpdates. A refused
     * permission or a missing provider is logged, not thrown.
     */
    public void startUpdates() {
        try {
            // Asks for fixes at most every 60 000 ms with no minimum distance, with callbacks on
            // the main thread.
            locationManager.requestLocationUpdates(provider, 60000, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            CentrixLogger.warn("Dorrarex", "location updates not started: " + e);
        }
    }

    public void stopUpdates() {
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the provider's last known fix when the provider is enabled. Otherwise, or when the call
     * throws, it returns whatever the listener last stored.
     */
    public Location getLastLocation() {
        try {
            if (provider != null) {
                if (locationManager.isProviderEnabled(provider)) {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastLocation;
    }

    /**
     * The JVM initializes this class, and so runs the constructor, once on first access, so
     * concurrent getInstance calls still share one instance.
     */
    private static class SingletonHolder {
        private static final LocationTracker INSTANCE = new LocationTracker();
    }
}
