package com.seldatix.stash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests, as Android would do it: starting activities and the service,
 * location fixes, letting time pass; and the clean-up Android does when the app ends.
 */
public final class Host extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    ServiceController<LocWatcher> service;

    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /** Launches the activity that the given one started last. */
    Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : activities) if (c.get() == activity) return c;
        throw new AssertionError("not launched here: " + activity);
    }

    MainActivity agreedMain() {
        return launch(MainActivity.class, new Intent().putExtra(MainActivity.AGREED, true));
    }

    /** Permissions granted, the main screen opened, and the service it starts created. */
    MainActivity startGame() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = agreedMain();
        service = Robolectric.buildService(LocWatcher.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        settle();
        return main;
    }

    void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Plants a stash as the create screen does. */
    void plant(String name, double lat, double lng) {
        Location location = new Location("cur_loc");
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("New_stash").putExtra("Stash", new Stash(location, name)));
        settle();
    }

    GoogleMap googleMap(MapActivity map) {
        GoogleMap[] got = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> got[0] = m);
        settle();
        return got[0];
    }

    /** Ten seconds pass, then a GPS fix comes. */
    void fix(double lat, double lng, float speed, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof HandlerThread && "LocationThread".equals(t.getName()))
                shadowOf(((HandlerThread) t).getLooper()).idle();
        settle();
    }

    /** Runs what is due on the main thread and waits for the app's background threads. */
    void settle() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().matches("Thread-\\d+|WanderingCreator")) {
                    try {
                        t.join(5000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a local request and returns the reply with the given action, or null. */
    Intent request(Intent request, String reply) {
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(receiver, new IntentFilter(reply));
        lbm.sendBroadcast(request);
        settle();
        lbm.unregisterReceiver(receiver);
        return got[0];
    }

    /** The app reads the host's clock; it starts on a day of this year, not at boot time 0. */
    @Override
    protected void before() {
        SystemClock.setCurrentTimeMillis(NOW);
    }

    static final long NOW = 1797465600000L;

    @Override
    protected void after() {
        for (ActivityController<?> c : activities) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        if (service != null) service.destroy();
        settle();
        LocWatcher.setInteractive(false);
        MainActivity.currently_showing = null;
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
