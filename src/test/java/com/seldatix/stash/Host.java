package com.seldatix.stash;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

    private static boolean resumed(Activity activity) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.RESUMED;
    }

    /** Launches the activity that the given one started last; the starting one pauses first. */
    Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (resumed(from)) controller(from).pause();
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

    /** Play services installed, the map button opens the map. */
    MapActivity openMap(MainActivity main) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        main.findViewById(R.id.map).performClick();
        return (MapActivity) follow(main);
    }

    /** The map view delivers a tap on the marker of the stash with this name. */
    Activity tap(MapActivity map, String name) {
        GoogleMap googleMap = googleMap(map);
        for (Marker marker : googleMap.getMarkers())
            if (marker.getTag() != null && name.equals(((Stash) marker.getTag()).getName())) {
                googleMap.getOnMarkerClickListener().onMarkerClick(marker);
                return follow(map);
            }
        throw new AssertionError("no marker for " + name);
    }

    /** The child finished: its result, if it set one, goes back, and the parent resumes. */
    void back(Activity child, Activity parent) {
        if (shadowOf(child).getResultIntent() != null)
            shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (!resumed(parent)) controller(parent).resume();
        settle();
    }

    /** The messages of the dialogs shown so far. */
    static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog) messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        return messages;
    }

    /** Clicks a button of the latest dialog. */
    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Time passes on the host's clock and what falls due runs. */
    void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Ten seconds pass, then a GPS fix comes. */
    void fix(double lat, double lng, float speed, float accuracy) {
        idleFor(10);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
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

    /** The stashes as the service sends them to the map. */
    ArrayList<Stash> stashes() {
        return request(new Intent("Get_stashes"), "Stashes_list").getParcelableArrayListExtra("Stashes");
    }

    /** The quantity the service answers for an item kind. */
    long quantity(Item.Kind kind) {
        return request(new Intent("Get_Qty").putExtra("Item_ID", kind.id), "Item_Qty").getLongExtra("Qty", -1);
    }

    /** A returning player's inventory, as the app saved it. */
    void savedItems(Item... items) {
        Items saved = new Items();
        for (Item item : items) saved.add(item);
        saved.saveToDB(new DbHelper(app));
    }

    /** The database cursors opened so far and never closed. */
    static long openCursors() {
        return ShadowCloseGuard.getErrors().stream().filter(opened -> Arrays.stream(opened.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals("android.database.AbstractCursor"))).count();
    }

    /** The app reads the host's clock; it starts on a day of this year, not at boot time 0. */
    @Override
    protected void before() {
        SystemClock.setCurrentTimeMillis(NOW);
    }

    static final long NOW = 1797465600000L;

    @Override
    protected void after() {
        for (ActivityController<?> c : activities) {
            if (resumed(c.get())) c.pause();
            if (!c.get().isDestroyed()) c.stop().destroy();
        }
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
