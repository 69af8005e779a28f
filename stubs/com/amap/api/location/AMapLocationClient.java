package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for AMap location's AMapLocationClient (com.amap.api:location). The real client only
 * works through its APSService and AMap's location servers; this one reports what the phone's
 * own LocationManager gives: the last known fix at start, then every update of the providers
 * switched on, on the main thread, with the address and city of the device's Geocoder when the
 * option asks for them. With no provider switched on it reports error 12.
 */
public class AMapLocationClient {

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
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
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    public void startLocation() {
        stopLocation();
        List<String> providers = locationManager.getProviders(true);
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            AMapLocation error = new AMapLocation(new Location(""));
            error.errorCode = 12;
            error.errorInfo = "定位服务没有开启";
            handler.post(() -> listener.onLocationChanged(error));
            return;
        }
        started = true;
        Location last = null;
        for (String provider : providers) {
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
            locationManager.requestLocationUpdates(provider, option.interval, 0, deviceListener, Looper.getMainLooper());
        }
        if (last != null) {
            Location first = last;
            handler.post(() -> report(first));
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(deviceListener);
    }

    /** Stops the client for good: no update or pending report reaches its listener after this. */
    public void onDestroy() {
        stopLocation();
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    private void report(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        if (option.needAddress) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    location.address = found.get(0).getAddressLine(0) == null ? "" : found.get(0).getAddressLine(0);
                    location.city = found.get(0).getLocality() == null ? "" : found.get(0).getLocality();
                }
            } catch (IOException e) {
                // no address for this fix
            }
        }
        listener.onLocationChanged(location);
    }
}
