/*
 * Keeps one shared location tracker that sends device positions to WebClient.sInstance.
 * registerLocationCallback checks the location permission against the current activity from Utils,
 * sends the best cached fix, then subscribes this object to GPS and network updates every 10
 * seconds or 1 meter, and onLocationChanged forwards each later update. When neither provider can
 * be subscribed it may show GpsDialog, whose buttons come back through onDialogGpsClick or
 * onDialogGpsCancel and are passed on to the registered Listener together with the one-shot join
 * flag. Registration, unregistration and the dialog all take their location service, permission
 * check or fragment manager from the current activity.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class GpsManager implements LocationListener, GpsDialog.Listener {

    /**
     * Receives the outcome of the enable-location dialog; only one listener is held, and
     * setListener replaces it.
     */
    interface Listener {
        void onGpsEnabled(boolean shouldJoinSession);

        void onGpsUnchanged();
    }

    /**
     * Created eagerly, and the private constructor means every caller shares this listener, flag
     * and enabled state.
     */
    static public GpsManager sInstance = new GpsManager();

    private Listener mListener;
    /**
     * Set to true only by a successful registration; unregisterLocationCallback leaves it
     * unchanged.
     */
    private boolean mLocationEnabled = false;
    /**
     * One-shot flag. It is passed to the listener as shouldJoinSession and cleared after either
     * dialog outcome.
     */
    private boolean mShouldJoinSession = false;

    private GpsManager() {
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    void setShouldJoinSession(boolean shouldJoinSession) {
        mShouldJoinSession = shouldJoinSession;
    }

    boolean shouldJoinSession() {
        return mShouldJoinSession;
    }

    /**
     * Returns true when there is no current activity, whose location service the callers need, and
     * false on API levels below M, where the permission is treated as present.
     */
    private boolean shouldRequestGpsPermissions() {
        AppCompatActivity currentActivity = Utils.getCurrentActivity();

        // The runtime check applies only on M and later; below that a non-null activity falls
        // through to return false.
        if (currentActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(currentActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        }
        return currentActivity == null;
    }

    /**
     * Returns true when updates were requested from GPS, network or both; returns false with no
     * activity, no permission, no location service, or both providers off, and only that last case
     * can show the dialog.
     */
    boolean registerLocationCallback(boolean showDialogIfDisabled) {
        boolean result = false;

        if (shouldRequestGpsPermissions()) return result;
        LocationManager locationManager = (LocationManager) Utils.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return result;

        boolean gpsIsEnabled = false;
        boolean networkIsEnabled = false;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        Location bestLocation = null;
        // Cut-off 1800000 ms, that is 30 minutes, before now; fixes newer than this compete on
        // accuracy, older ones only on age.
        final long recentTime = System.currentTimeMillis() - 1800000;

        // getAllProviders lists providers whether or not they are switched on, so the two flags
        // only record that a provider exists; isProviderEnabled is checked further down.
        for (String provider : locationManager.getAllProviders()) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsIsEnabled = true;
            }
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                networkIsEnabled = true;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) continue;
            float accuracy = location.getAccuracy();
            long time = location.getTime();
            // Example: a recent 20 m fix replaces an earlier recent 50 m fix. Once a recent fix is
            // taken, bestAccuracy falls below Float.MAX_VALUE, which closes the older-fix branch,
            // but an older fix picked first can still be replaced by a recent one.
            if (time > recentTime && accuracy < bestAccuracy) {
                bestLocation = location;
                bestAccuracy = accuracy;
                bestTime = time;
            }
            else if (time < recentTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                // No recent fix yet: fall back to the newest older one
                bestLocation = location;
                bestTime = time;
            }
        }
        if (bestLocation != null) {
            // The cached fix is sent at once, before any update from the subscriptions below
            // arrives.
            WebClient.sInstance.sendCoordinates(bestLocation);
        }

        Log.d("GPS location: " + (gpsIsEnabled ? "yes" : "no"));
        Log.d("Network location: " + (networkIsEnabled ? "yes" : "no"));
        final long interval = 10 * 1000;
        final float minimumMovement = 1; // meters

        // Both providers can be subscribed together, each calling onLocationChanged, so
        // coordinates may come from either.
        if (gpsIsEnabled && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minimumMovement, this);
            result = true;
        }
        if (networkIsEnabled && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, minimumMovement, this);
            result = true;
        }

        if (result) {
            mLocationEnabled = true;
        }
        else if (showDialogIfDisabled) {
            showDialog();
        }

        return result;
    }

    void unregisterLocationCallback() {
        if (shouldRequestGpsPermissions()) return;
        LocationManager locationManager = (LocationManager) Utils.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return;

        // Drops every provider subscription that was made with this object as the listener.
        locationManager.removeUpdates(this);
    }

    private void showDialog() {
        // Dismisses any dialog already shown under the same tag, so repeated failed registrations
        // leave only one dialog on screen.
        hideDialog();
        GpsDialog dialog = new GpsDialog(this);

        dialog.show(Utils.getCurrentActivity().getSupportFragmentManager(), "GpsDialog");
    }

    private void hideDialog() {
        Fragment fragment = Utils.getCurrentActivity().getSupportFragmentManager().findFragmentByTag("GpsDialog");

        if (fragment != null) {
            // The cast holds because showDialog is the only code shown that adds a fragment under
            // this tag.
            DialogFragment dialogFragment = (DialogFragment)fragment;

            dialogFragment.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Received coords update " + location.toString());
        WebClient.sInstance.sendCoordinates(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDialogGpsClick() {
        hideDialog();
        // Passing false means that if location is still off, no second dialog opens; the listener
        // is told GPS was enabled whether or not this registration succeeds.
        registerLocationCallback(false);
        if (mListener != null) {
            mListener.onGpsEnabled(mShouldJoinSession);
        }
        else {
            Log.w("No listener for GpsManager when enabling GPS");
        }
        // Cleared after each dialog outcome so a later dialog does not reuse an old join request.
        mShouldJoinSession = false;
    }

    @Override
    public void onDialogGpsCancel() {
        hideDialog();
        if (mListener != null) {
            mListener.onGpsUnchanged();
        }
        else {
            Log.w("No listener for GpsManager when GPS left unchanged");
        }
        mShouldJoinSession = false;
    }
}
