/*
 * The constructor takes one snapshot of the last known position, and no location updates are
 * requested. The getters and canGetLocation only read that snapshot, so a new fix needs a new
 * instance.
 */
package com.zallalio.ttn.Network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's last known position for MapsActivity, from the GPS or network provider. With no
 * fix (or no location permission) canGetLocation is false and showSettingsAlert offers the
 * location settings.
 */
public class TrackGPS {

    private final Context mContext;
    private Location location;

    public TrackGPS(Context context) {
        mContext = context;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS is tried first. The network provider is asked only when GPS is disabled or
            // returned no location.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (location == null && lm.isProviderEnabled(provider)) {
                    location = lm.getLastKnownLocation(provider);
                }
            }
        } catch (SecurityException e) {
            // Without location permission the snapshot stays empty, so canGetLocation returns
            // false.
            location = null;
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // With no location this returns 0, which is also a valid coordinate, so callers must check
        // canGetLocation first.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Location")
                .setMessage("Location is not available. Open the location settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings screen is started from the context given to the
                        // constructor.
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
