/*
 * Drives MainActivity and LocationService through Robolectric's shadows. The activity starts the
 * service and asks for fine location. A granted permission brings a second start, and a service
 * started with the grant registers one GPS listener. A simulated fix is logged by the service and
 * picked up by the activity on resume. Without permission, after GPS is turned off or after
 * destroy, no listener remains. startService also checks that each start puts the service in the
 * foreground with a location_service_channel notification that opens MainActivity.
 */
package com.midenia.oasiscloud;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locationManager = shadowOf(application.getSystemService(LocationManager.class));

    private ServiceController<LocationService> startService() {
        // create followed by startCommand with flags 0 and start id 1 runs the lifecycle the
        // system runs after startService.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // This stays null unless the service called startForeground, and then the next line fails
        // with a NullPointerException.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("location_service_channel", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return controller;
    }

    @Test
    public void mainActivityStartsTheServiceWhichFollowsGpsOnceLocationIsGranted() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // getNextStartedService takes queued starts in order, so this reads the start from
        // onCreate and the later call reads the one from onRequestPermissionsResult.
        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        // Index 0, because onCreate asks for fine location, coarse location and notifications in
        // one request.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant must come before the callback, since onRequestPermissionsResult checks the
        // permission again instead of reading grantResults.
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        startService();
        // A freshly built service with the grant must register exactly one GPS listener.
        assertEquals(1, locationManager.getLocationUpdateListeners(GPS_PROVIDER).size());

        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(25.03);
        location.setLongitude(121.56);
        locationManager.simulateLocation(location);
        // The fix is delivered through tasks on the main looper, so it is idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The third entry under the LocationService tag, so any new log written before it shifts
        // this index.
        assertEquals("onLocationChanged: 25.03, 121.56", ShadowLog.getLogsForTag("LocationService").get(2).msg);
        // pause and resume run onResume again, which copies GPS's last known location, now the
        // simulated fix, into latitude and longitude.
        controller.pause().resume();
        assertEquals(25.03, activity.latitude, 0);
        assertEquals(121.56, activity.longitude, 0);
    }

    @Test
    public void withoutPermissionItStaysInTheForegroundWithoutUpdates() {
        startService();
        // Without the grant the service still goes to the foreground, as startService checks, but
        // registers no listener.
        assertTrue(locationManager.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void disablingGpsRestartingAndDestroyingTheServiceLeaveNoStaleUpdates() {
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION);
        ServiceController<LocationService> controller = startService();
        // Disabling GPS must drop the listener once the provider callback has run on the main
        // looper.
        locationManager.setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locationManager.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());

        locationManager.setProviderEnabled(GPS_PROVIDER, true);
        // Two more start commands after GPS is back must leave one listener rather than two, and
        // destroy must remove it.
        controller.startCommand(0, 2).startCommand(0, 3);
        assertEquals(1, locationManager.getLocationUpdateListeners(GPS_PROVIDER).size());
        controller.destroy();
        assertTrue(locationManager.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
    }
}
