/*
 * Runs as a sticky foreground service that listens for GPS locations and only logs each fix. On
 * each start command it posts the foreground notification, then replaces any earlier listener with
 * a new one. If PermissionUtils reports the location permission, that listener requests GPS
 * updates at most every 1000 ms or 10 m. Updates stop when GPS is disabled or the service is
 * destroyed.
 */
package com.midenia.oasiscloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    private LocationManager locationManager;
    private LocationListener locationListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Enters the foreground before any location work on every start.
        startForegroundService();
        setupLocationManager();
        // 任務被終止後重新啟動
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        stopLocationUpdates();
    }

    private void startForegroundService() {
        String channelId = "location_service_channel";
        String channelName = "Location Service";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel again with the same id keeps the existing channel, so repeated starts
        // are harmless.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity through an immutable PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(channelName)
                .setContentText("Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // Id 1 is fixed, so repeated starts update the same notification instead of adding
        // another.
        startForeground(1, notification);
    }

    private void setupLocationManager() {
        // A listener from an earlier start command is removed before a new one replaces it.
        stopLocationUpdates();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged: " + location.getLatitude() + ", " + location.getLongitude());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Disabling GPS removes the listener, which is registered again only by a later
                // start command.
                stopLocationUpdates();
            }
        };

        // Without permission no updates are requested, and the service keeps only its foreground
        // notification.
        if (PermissionUtils.checkLocationPermission(this)) {
            try {
                // Minimum 1000 ms and 10 m between updates; the updates arrive on the looper of
                // the calling thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopLocationUpdates() {
        // Both stay null until the first setup, so calls made before it do nothing.
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }
}
