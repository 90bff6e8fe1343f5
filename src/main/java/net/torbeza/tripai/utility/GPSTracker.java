package net.torbeza.tripai.utility;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.util.Random;

import net.torbeza.tripai.struct.MetroDataStorage;

/**
 * Reads the device position from the network and GPS providers and builds the GPS fields of an
 * action log entry.
 */
public class GPSTracker extends Service {

    private final Context mContext;
    private LocationListener locationListener;

    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    // flag for location availability
    private boolean canGetLocation = false;

    private Location location; // location
    private double latitude; // latitude
    private double longitude; // longitude

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 10 * 1000;

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    // Declaring a Location Manager
    private LocationManager locationManager;

    public GPSTracker(Context context) {
        this.mContext = context;
    }

    public GPSTracker(Context context, LocationListener locationListener) {
        this.mContext = context;
        this.locationListener = locationListener;
    }

    /**
     * The network fix is taken first. The GPS last-known fix is used only when the network gave
     * none, so a network fix always wins. When a listener was supplied, it stays registered with
     * every enabled provider until stopUsingGPS is called.
     */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            if (locationManager == null) {
                return null;
            }

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Returns null without touching the location and latitude/longitude fields, so they
            // keep values from any earlier call.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
                return null;
            }
            else {
                this.canGetLocation = true;
                // A fix kept from an earlier call must not hide this call's GPS fix.
                location = null;

                if (isNetworkEnabled) {
                    Log.d("GPSTracker", "Start get location from network");

                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                    }

                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                if (isGPSEnabled) {
                    Log.d("GPSTracker", "Start get location from GPS");

                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                    }

                    if (locationManager != null) {
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing location permission, yields null rather than an
            // exception.
            return null;
        }

        return location;
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public void stopUsingGPS(){
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Function to get latitude
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     */
    public boolean canGetLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        }

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // getLocation may register the listener, so it is removed again straight away. This check
        // does not leave updates running.
        boolean hasLocation = getLocation() != null;
        stopUsingGPS();

        return (isGPSEnabled || isNetworkEnabled) && hasLocation;
    }

    /**
     * The local location here shadows the field. When gpsOn is false, no provider is queried and
     * the entry is logged as location-off.
     */
    public void sendGPSLog(int actionId, boolean gpsOn) {
        Location location = null;

        // 位置情報を使うとき
        if (gpsOn) {
            if (locationManager == null)
                locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                location = getLocation();
                stopUsingGPS();
            }
        }

        double latitude = 0;
        double longitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        // 2: location off, 1: location on but no fix, 0: fix obtained
        int gpsDisable = 0;
        if (!gpsOn) {
            gpsDisable = 2;
        } else if (location == null) {
            gpsDisable = 1;
        }

        // 位置情報使えるけど、networkを使用したとき
        int locationProvider = 0;
        if (gpsOn && location != null) {
            // 条件を満たしている
            if (!isGPSEnabled && isNetworkEnabled) {
                // 2 means only the network provider was enabled when a fix was obtained. Every
                // other case logs 0.
                locationProvider = 2;
            }
        }

        // 精度
        float accuracy = 0.0F;
        if (location != null) {
            accuracy = location.getAccuracy();
        }

        // 1 when the stored position is outside the metro area
        int outOfArea = 1;
        // This reads the fields that getLocation updates, not the locals above. When gpsOn is
        // false, they still hold whatever an earlier call stored, or 0.0 if none did.
        if (MetroDataStorage.INSTANCE.getMetroLineStation().isInArea(this.latitude, this.longitude)) {
            outOfArea = 0;
        }

        // nearest station within a distance of 2.0
        int stationIdx = 0;
        if (location != null) {
            double min = Double.MAX_VALUE;
            for (int index = 0; index < MetroDataStorage.metroLineStation.getSize(); index++) {
                double distance = ExtensionKt.distanceFromLatLon((float) latitude, (float) longitude,
                        MetroDataStorage.metroLineStation.getLat(index), MetroDataStorage.metroLineStation.getLon(index));
                // Only stations within 2.0, in the units distanceFromLatLon returns, are
                // considered. stationIdx stays 0 when none qualifies or there is no fix.
                if (distance <= 2.0) {
                    if (distance < min) {
                        min = distance;
                        stationIdx = MetroDataStorage.metroLineStation.getStationIdx(index);
                    }
                }
            }
        }

        Random random = new Random();
        // A uniform value from 0 to 999 inclusive.
        int locationCorrect = random.nextInt(1000);

        ActionLogger.INSTANCE.action(actionId, gpsDisable, locationProvider, accuracy,
                outOfArea, stationIdx, locationCorrect);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // With TWO_MINUTES = 120000, a new fix 150000 ms newer returns true regardless of
        // accuracy. One 150000 ms older returns false.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES; // 120000
        // 新しいロケーションが著しく古い
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        // 新しいロケーションが古くない
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // 新しいロケーションが不正確
        boolean isLessAccurate = accuracyDelta > 0;
        // 新しいロケーションが正確
        boolean isMoreAccurate = accuracyDelta < 0;
        // 新しいロケーションが著しく不正確
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        // 新旧のロケーションが同じプロバイダーからのものか
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider. A null and a non-null provider do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
