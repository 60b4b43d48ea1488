/*
 * Obtains the device position and hands each recent fix, with a reverse-geocoded address when one
 * is found, to one registered callback. Start, stop and fix-handling tasks are posted to a
 * background queue owned by the instance, and they update the isFetching and wantsToFetchLocation
 * flags. A start first requests fine-location permission, then either reuses a cached fix no older
 * than 15 minutes or registers a listener with the system LocationManager at the configured
 * interval. An interval of exactly 0 makes fetching one-shot. When no provider is enabled, a
 * settings dialog is shown, and retryFetchIfNeeded can restart fetching afterwards.
 */
package com.jalverex.sdk.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.JalverexGeoLocation;

import java.util.List;

public class JalverexLocationManager {

	/**
	 * Copy of the last fix that passed the age check in _manageLocation.
	 */
	private Location lastLocation;
	private static JalverexLocationManager sInstance;
    private static String TAG = "LocationManager";
    /**
     * Receiver of geocoded fixes; while null, fixes are still processed but not delivered.
     */
    private JalverexLocationCallback callback;
	private LocationManager locationManager;
	/**
	 * Created once and reused, so removeUpdates unregisters the same instance that was registered.
	 */
	private LocationListener locationListener;
	private Geocoder geocoder;
    private Criteria criteria;
    /**
     * Interval in seconds; exactly 0 means stop after the first valid fix.
     */
    private double updateFrequency;
    private JalverexBackgroundQueue queue;
    /**
     * Set when the settings dialog is shown, and cleared by retryFetchIfNeeded.
     */
    private boolean wantsToFetchLocation = false;
    /**
     * Set when a start task runs and cleared by a stop or a permission denial; setUpdateFrequency
     * reads it to decide whether to restart.
     */
    private boolean isFetching = false;

    /**
     * Creating the instance also runs init, which needs the shared Application from the
     * configuration manager.
     */
    public static synchronized JalverexLocationManager manager() {
		if (sInstance == null) {
			sInstance = new JalverexLocationManager();
			sInstance.init();
		}
		return sInstance;
	}

    private void init() {
        Application app = JalverexConfigurationManager.manager().getSharedApplication();
        Context applicationContext = app.getApplicationContext();
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(applicationContext);
        this.queue = new JalverexBackgroundQueue("Location Manager Queue");
    }

    /**
     * Clearing the flag first means each dialog leads to at most one restart; the stop is posted
     * before the start so a listener from an earlier start is removed.
     */
    public void retryFetchIfNeeded() {
        if (wantsToFetchLocation) {
            wantsToFetchLocation = false;
            stopLocationFetching();
            startLocationFetching();
        }
    }

    /**
     * Without a current Activity nothing is shown, and wantsToFetchLocation stays unchanged.
     */
    public void showSettingsAlert() {
        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity != null) {
            AlertDialog.Builder alertDialog;
            if (JalverexUtils.isApiLevelAtLeast(14)) {
                alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog));
            } else {
                alertDialog = new AlertDialog.Builder(activity);
            }

            // Setting Dialog Title
            alertDialog.setTitle(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_title"));

            // Setting Dialog Message
            alertDialog.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_message"));

            // On pressing Settings button
            alertDialog.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_btn_settings"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NEW_TASK lets the settings screen start from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    JalverexCore.getContext().startActivity(intent);
                }
            });

            alertDialog.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Set before showing, so a later retryFetchIfNeeded restarts fetching whichever button
            // is pressed; setCancelable(false) stops back or outside touches from dismissing the
            // dialog.
            this.wantsToFetchLocation = true;
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

	/**
	 * freq is in seconds. Fetching is restarted only if it was running when this reaches the
	 * queue, behind a start queued before it, and the queued stop runs before the restart's
	 * queued work.
	 */
	public void setUpdateFrequency(double freq) {
		// Stored at once, so a start task already queued uses the new interval even before the
		// restart task runs.
		this.updateFrequency = freq;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                boolean restart = isFetching;
                stopLocationFetching();
                if (restart) {
                    startLocationFetching();
                }
            }
        }, queue);
	}

    public void setLocationUpdateCallback(JalverexLocationCallback callback) {
        this.callback = callback;
    }

    public boolean isGPSEnabled () {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled () {
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Either provider is enough; when both are off, _startLocationFetching shows the settings
     * dialog instead of registering.
     */
    public boolean canFetchLocation() {
        JalverexLog.VDLog(TAG, "Can fetch location? " + isGPSEnabled() + " " + isNetworkEnabled());
        return isGPSEnabled() || isNetworkEnabled();
    }

    /**
     * Picks the newest fix from any provider that is still within the 15-minute window; returns
     * null when none qualifies.
     */
    private Location getLastKnownLocation() {
        Location lastKnown = null;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            Location lastLocation = locationManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                if (isValidLocation(lastLocation)) {
                    if (lastKnown == null || lastKnown.getTime() < lastLocation.getTime()) {
                        lastKnown = lastLocation;
                    }
                }
            }
        }
        return lastKnown;
    }

    private boolean isValidLocation(Location location) {
        if (location != null) {
            long currTime = System.currentTimeMillis();
            // 15*60*1000 = 900000 ms: a fix stamped 10 minutes ago passes, one from 20 minutes ago
            // does not.
            if (location.getTime() >= (currTime - (15*60*1000))) { // in the last 15 minutes
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the interval, then posts a stop and a start so a running listener is replaced by one
     * at the new interval.
     */
    public void startLocationFetching(double frequency) {
        updateFrequency = frequency;
        this.stopLocationFetching();
        this.startLocationFetching();
    }

	/**
	 * Needs the fine location permission first. isFetching is set when this reaches the queue,
	 * so a setUpdateFrequency queued behind it restarts it; on denial nothing is registered and
	 * isFetching is cleared.
	 */
	public void startLocationFetching() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                isFetching = true;
                JalverexCore.manager().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new JalverexPermissionChecker.JalverexPermissionCheckerResult() {
                    @Override
                    public void onSuccess() {
                        JalverexLog.VDLog("ACCESS_FINE_LOCATION permission request success");
                        _startLocationFetching();
                    }

                    @Override
                    public void onFailure() {
                        JalverexLog.VDLog("ACCESS_FINE_LOCATION permission request failure");
                        isFetching = false;
                    }
                });
            }
        },queue);
	}

    /**
     * Runs after permission is granted. A recent cached fix is delivered instead of registering a
     * listener, so in that case no periodic updates are requested. With no provider enabled it
     * shows the settings dialog and returns with isFetching still true.
     */
    private void _startLocationFetching() {
        isFetching = true;
        Location lastKnown = this.getLastKnownLocation();
        if (this.isValidLocation(lastKnown)) {
            manageLocation(lastKnown);
        }
        else if (this.locationManager != null) {

            if (!this.canFetchLocation()) {
                this.showSettingsAlert();
                return;
            }

            if (this.locationListener == null) {
                this.locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                        JalverexLog.VDLog(TAG, "onStatusChanged " + provider + status);

                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        JalverexLog.VDLog(TAG, "onProviderEnabled " + provider);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        JalverexLog.VDLog(TAG, "onProviderDisabled " + provider);

                    }

                    @Override
                    public void onLocationChanged(Location loc) {
                        manageLocation(loc);
                    }

                };
            }

            if (this.criteria == null) {
                this.criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            }

            // Seconds become milliseconds for minTime: 2.5 gives 2500, while 0 or a negative value
            // passes 0.
            int updateFreq = 0;
            if (this.updateFrequency > 0) {
                updateFreq = (int) (this.updateFrequency * 1000); // seconds -> milliseconds
            }
            // A minimum distance of 0 reports moves of any size; with a null Looper the framework
            // delivers callbacks on the calling thread.
            locationManager.requestLocationUpdates(updateFreq, 0, criteria, this.locationListener, null);
        }
    }

    private void _manageLocation(final Location location) {
        JalverexLog.VDLog(TAG, "ManageLocation:" + location + "  - this.isValidLocation(location) : " + this.isValidLocation(location));

        // Stale fixes are dropped here as well, because listener updates do not pass through
        // getLastKnownLocation's age check.
        if (!this.isValidLocation(location)) {
            return;
        }

        // async geocoding request
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // On a geocoder failure the callback gets the fix without an address.
                try {
                    // Asks for at most one address; a null or empty result gives a fix with a null
                    // address.
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    Address address = null;
                    if (addresses != null && !addresses.isEmpty()) {
                        address = addresses.get(0);
                    }

                    if (callback != null) {
                        JalverexGeoLocation geoLocation = new JalverexGeoLocation(location, address);
                        callback.notifyNewLocation(geoLocation);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.notifyNewLocation(new JalverexGeoLocation(location, null));
                    }
                }
            }
        });

        JalverexLog.VDLog(TAG, "UpdateFreq = " + this.updateFrequency);
        this.lastLocation = new Location(location);
        // Exact comparison: only an interval of 0 stops fetching after one fix, and a negative
        // interval keeps it running.
        if (this.updateFrequency == 0) {
            this.stopLocationFetching();
        }
    }

    /**
     * Posts fix handling to the instance queue, for fixes from the listener and from the
     * cached-fix path alike.
     */
    private void manageLocation(final Location location) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _manageLocation(location);
            }
        },queue);
    }

    public void stopLocationFetching() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _stopLocationFetching();
            }
        },queue);
   }

   /**
    * Clears isFetching even when nothing was registered; removeUpdates is skipped if no listener
    * was ever created.
    */
   void _stopLocationFetching() {
        JalverexLog.VDLog(TAG, "Stopping location fetcher");
        this.isFetching = false;
        if (locationListener != null) {
            this.locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Implemented by the consumer of fixes; it receives the fix together with an address that may
     * be null.
     */
    public interface JalverexLocationCallback {
		public void notifyNewLocation(JalverexGeoLocation location);
	}
}
