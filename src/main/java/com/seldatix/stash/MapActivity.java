/*
 * Shows a map of stashes and the player's position, driven by local broadcasts. onCreate asks the
 * map fragment for the map asynchronously, and onMapReady stores it, places the camera and
 * requests stashes. While resumed, a receiver handles location, stash and message broadcasts, and
 * requests for fresh location and stashes go out. Location fixes move a rotating arrow marker, and
 * each stash list redraws every marker, with a day countdown on ordinary stashes expiring within
 * five days. Tapping a stash opens a preview screen, whose result is either rebroadcast or handed
 * to an item-applying screen. mMap stays null until onMapReady, so the receiver and putStashes
 * check it first.
 */
package com.seldatix.stash;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {
    private final static String  TAG = "MapActivity";
    private final static boolean DBG = false;
    private GoogleMap  mMap;
    /**
     * Last known position. Null means no fix yet, so the next setLocation snaps the camera instead
     * of animating it; onPause clears it for that reason.
     */
    private LatLng     last_ll;
    /**
     * Arrow marker for the player. mMap.clear() in putStashes removes it, so putStashes recreates
     * it whenever a position is known.
     */
    private Marker     cursor;
    private ArrayList<Marker> st_markers;
    /**
     * Time in ms of the last too-fast toast. It starts at 0, so the first warning always passes
     * the one-minute gap.
     */
    private long last_too_fast_warning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views created during creation use it.
        setTheme(SettingsActivity.isDay(this) ? R.style.AppTheme : R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView; the scene transition in onNewStash relies
        // on this feature.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(R.layout.activity_map);
        FragmentManager fm = getSupportFragmentManager();
        Fragment map_f = fm.findFragmentById(R.id.map);
        // If the layout's map fragment is missing or of another type, onMapReady never runs, mMap
        // stays null and only an error is logged.
        if(map_f != null && (map_f instanceof SupportMapFragment)) {
            SupportMapFragment mapFragment = (SupportMapFragment) map_f;
            mapFragment.getMapAsync(this);
        }
        else
            Log.e(TAG, "Fragment 'map' was not found!");
        // Only on a fresh start, so an alert from the launching intent is not shown again after
        // the activity is recreated.
        if( savedInstanceState == null && IDs.ALERT.equals(getIntent().getAction()) )
            MainActivity.showAlert(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocWatcher.setInteractive(true);
        IntentFilter iff = new IntentFilter();
        iff.addAction(IDs.UPDATE);
        iff.addAction(IDs.CUR_STASHES);
        iff.addAction(IDs.SHOW_STASH);
        iff.addAction(IDs.OPENED_STASH);
        iff.addAction(IDs.ALERT);
        iff.addAction(IDs.NOTE);
        iff.addAction(IDs.QUESTION);
        // The receiver lives only between onResume and onPause, so broadcasts sent while paused
        // are missed; the requests below ask for current data instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, iff);
        // Before the map is ready, the stash request is left to onMapReady.
        if( mMap != null )
           requestStashes();
        requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocWatcher.setInteractive(false);
        // The position is saved only when a fix exists, stored as floats, and read back by
        // onMapReady as the fallback camera.
        if( last_ll != null ) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putFloat("lat", (float)last_ll.latitude );
            edit.putFloat("lng", (float)last_ll.longitude );
            if( mMap != null ) {
                CameraPosition cp = mMap.getCameraPosition();
                if( cp != null )
                    edit.putFloat("zoom", cp.zoom);
            }
            // commit writes synchronously, so the values are stored before the activity goes
            // further into the background.
            edit.commit();
        }
        // With last_ll cleared, the first fix after resuming counts as a first fix and moves the
        // camera to zoom 18 again.
        last_ll = null;
        cursor  = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Saving Instance State");
        if( last_ll != null ) {
            outState.putDouble("lat", last_ll.latitude );
            outState.putDouble("lng", last_ll.longitude );
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "Restoring Instance State");
        // lng is read only when lat is present, because onSaveInstanceState writes both together.
        if( savedInstanceState.containsKey("lat") )
            last_ll = new LatLng(savedInstanceState.getDouble("lat"), savedInstanceState.getDouble("lng"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent to_send) {
        super.onActivityResult(requestCode, resultCode, to_send);
        // No data intent (for example the child screen was closed without a result) means nothing
        // to forward.
        if(to_send == null)
            return;
        // Child screens return resource IDs as custom result codes to choose between
        // rebroadcasting and applying an item.
        if(resultCode == R.id.broadcast_the_result) {
            if( IDs.OPEN_STASH.equals(to_send.getAction()) ) {
                Stash stash = to_send.getParcelableExtra(IDs.STASH);
                // Only stashes of Stash.TYPE need a confirmation dialog; other open requests fall
                // through and are broadcast at once.
                if(stash != null && stash.getType() == Stash.TYPE) {
                    MainActivity.showMessageOKCancel(
                       this,
                       getString( R.string.open_conf, stash.getName()),
                       R.drawable.stash_icon,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               if (which != DialogInterface.BUTTON_POSITIVE)
                                   return;
                               // Sent only after the positive button; to_send is final so this
                               // listener can reach it.
                               LocalBroadcastManager.getInstance(MapActivity.this).sendBroadcast(to_send);
                           }
                   });
                   // Returns so the unconditional broadcast below does not fire before the user
                   // confirms.
                   return;
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(to_send);
        } else if( resultCode == R.id.apply )
            applyItemOnStash(to_send);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Alerts aimed at an instance that already exists arrive here instead of through onCreate.
        if( IDs.ALERT.equals(intent.getAction()) )
            MainActivity.showAlert(intent, this);
    }

    /**
     * Sets up the map once it is available: applies the day/night look,
     * shows the location passed in the intent or the last saved camera position,
     * and requests the stashes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Day mode uses terrain tiles; night mode applies a custom style loaded from a raw
        // resource.
        if( SettingsActivity.isDay(this) )
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        else
            mMap.setMapStyle( MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
        mMap.setIndoorEnabled(true);
        UiSettings ui_settings = mMap.getUiSettings();
        ui_settings.setMyLocationButtonEnabled(false);
        mMap.setOnMarkerClickListener(this);

        Intent i = getIntent();
        if(i != null) {
            Location loc = i.getParcelableExtra(IDs.LOCATION);
            // setLocation creates the cursor, which makes the saved-camera fallback below skip.
            if(loc != null)
                setLocation(loc);
        }
        // No location came with the intent, so the camera goes to the position and zoom that
        // onPause saved, or to the defaults.
        if( cursor == null ) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getLocalClassName(), Context.MODE_PRIVATE);
            float lat  = prefs.getFloat("lat", 40.8F ); // around New York
            float lng  = prefs.getFloat("lng", -74F );
            float zoom = prefs.getFloat("zoom", 6F );
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        }
        // Stashes are requested now because putStashes ignores them while mMap is null.
        requestStashes();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object o = marker.getTag();
        // Only stash markers carry a tag, so tapping the cursor does nothing. Returning true
        // consumes the click and suppresses the map's default info window and camera move.
        if(o == null)
            return true;
        Stash stash = (Stash)o;
        LatLng ll = marker.getPosition();
        // The marker's screen point becomes the origin of the preview's scale-up animation.
        Point p = mMap.getProjection().toScreenLocation(ll);
        previewStash(stash, p);
        return true;
    }

    public final ActivityOptions getScaleUpActivityOptions() {
        View activityRootView = findViewById(R.id.map);
        // The animation grows from the centre of the map view, starting from a 10 by 10 pixel
        // area.
        int w = activityRootView.getWidth()/2;
        int h = activityRootView.getHeight()/2;
        return ActivityOptions.makeScaleUpAnimation(activityRootView, w, h, 10, 10);
    }

    private Marker createCursor(LatLng ll, float bearing) {
        MarkerOptions cm = new MarkerOptions();
        cm.icon(BitmapDescriptorFactory.fromResource(R.drawable.direction_arrow));
        cm.position(ll);
        // A flat marker lies on the map and rotates with it. zIndex 1 keeps the arrow below the
        // stash markers, which use 2.
        cm.flat(true);
        cm.rotation(bearing);
        cm.zIndex(1);
        return mMap.addMarker(cm);
    }

    public void setLocation(Location loc) {
        // Must be read before last_ll is overwritten below.
        final boolean first_fix = last_ll == null;
        last_ll = new LatLng(loc.getLatitude(), loc.getLongitude());
        if(first_fix) {
            CameraPosition cameraPos = new CameraPosition.Builder()
                    .target(last_ll)
                    .zoom(18)        // Sets the zoom
                    .tilt(50)       // Sets the tilt of the camera to 50 degrees
                    .build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
        }
        else if( loc.getSpeed() > 1.0f )
            mMap.animateCamera(CameraUpdateFactory.newLatLng(last_ll), 2000, null);
        // The cursor is created lazily, so this needs mMap set; callers invoke it only after
        // onMapReady.
        if(cursor == null)
            cursor = createCursor(last_ll, loc.getBearing());
        cursor.setPosition(last_ll);
        cursor.setRotation(loc.getBearing());
    }

    public void putStashes(ArrayList<Stash> st_list) {
        if(mMap == null) {
            Log.w(TAG, "Map is not ready yet");
            return;
        }
        // clear removes every marker and polyline, including the cursor and any route, so both are
        // redrawn after this call.
        mMap.clear();
        // The recreated cursor points at bearing 0 until the next location fix sets the real
        // bearing.
        if(last_ll != null)
            cursor = createCursor(last_ll, 0F);

        // Decoded once per call; its size sets the labelled bitmap's layout and its descriptor is
        // shared by stashes that need no label.
        Bitmap source_marker  = BitmapFactory.decodeResource(getResources(), R.drawable.stash_marker);
        int s_w = source_marker.getWidth();
        int s_h = source_marker.getHeight();
        BitmapDescriptor def_marker_btm = BitmapDescriptorFactory.fromBitmap(source_marker);
        for (int i = 0; i < st_list.size(); i++) {
            Stash st = st_list.get(i);
            Location loc = st.getLocation();
            if(loc == null)
                continue;
            BitmapDescriptor btm = def_marker_btm;
            if( st.isHot() ) {
                btm = BitmapDescriptorFactory.fromResource(R.drawable.hot_stash_marker);
            } else if( st.getType() == WanderingStash.TYPE )
                btm = BitmapDescriptorFactory.fromResource(R.drawable.wan_stash_marker);
            else {
                long ex = st.timeToExpiration();
                // ex is in milliseconds. Only ordinary stashes get a countdown; hot and wandering
                // stashes return earlier with fixed icons.
                if( ex < 120 * Consts.HOUR ) { // 5 days
                    // The canvas is 1.5 times the marker height, with the marker drawn in its
                    // lower part. With s_h = 100, the marker spans y 50 to 150 and the 50 px text
                    // has its baseline at y 80.
                    Bitmap bmp = Bitmap.createBitmap(s_w, s_h * 3 / 2, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    Paint paint = new Paint();
                    canvas.drawBitmap(source_marker, 0, s_h/2f, paint);
                    // Text Properties
                    paint.setColor(
                        ex < 48 * Consts.HOUR ? Color.RED :
                                (SettingsActivity.isDay(this) ? Color.BLACK : Color.WHITE)
                    );
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(s_h / 2f);
                    // The division truncates. For example, 3.9 days left shows "3", and under one
                    // day shows "0".
                    canvas.drawText(String.valueOf((int)(ex/Consts.DAY)), s_w * 0.6f, s_h * 0.8f, paint);
                    btm = BitmapDescriptorFactory.fromBitmap(bmp);
                }
            }
            Marker m = mMap.addMarker(
                new MarkerOptions()
                    .title(st.getName())
                    .snippet("#" + i)
                    .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .icon(btm)
                    .zIndex(2)
            );
            // The tag links the marker back to its stash for onMarkerClick.
            if(m != null)
                m.setTag(st);
        }
    }

    private void requestLocation() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IDs.GET_LOCATION));
    }

    private void requestStashes() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IDs.GET_STASHES));
    }


    public Location getCurrentLocation() {
        if(last_ll == null)
            return null;
        // Holds only latitude and longitude under a fixed provider name, with no speed, bearing or
        // time.
        Location cur_loc = new Location("cur_loc");
        cur_loc.setLatitude(last_ll.latitude);
        cur_loc.setLongitude(last_ll.longitude);
        return cur_loc;
    }

    private void previewStash(final Stash stash, Point p) {
        Intent i = new Intent(this, PreviewStashActivity.class);
        i.putExtra(IDs.STASH, stash);
        i.putExtra(IDs.LOCATION, this.getCurrentLocation());
        // With no screen point, the preview starts with the default animation.
        Bundle opt_bundle = p != null ? ActivityOptions.makeScaleUpAnimation(findViewById(R.id.map), p.x, p.y, 10, 10).toBundle() : null;
        startActivityForResult(i, 0, opt_bundle);
    }  // previewStash

    private void applyItemOnStash(final Intent in) {
        // The result intent from the preview keeps its action and extras; only its target changes
        // to ApplyItemActivity.
        in.setClass(this, ApplyItemActivity.class);
        startActivityForResult(in, 0);
    } // applyItemOnStash

    public void onNewStash(View view) {
        // Without a fix there is no position for a new stash, so the user gets a short toast
        // instead.
        if( last_ll == null ) {
            Toast.makeText(this, getString(R.string.no_loc), Toast.LENGTH_SHORT).show();
            return;
        }
        Location cur_loc = this.getCurrentLocation();
        if(cur_loc == null)
            return;
        Intent i = new Intent(this, CreateStashActivity.class);
        i.putExtra(IDs.LOCATION, cur_loc);
        // A shared-element transition from the create button, named "CreateStash", which relies on
        // the activity-transitions feature requested in onCreate.
        startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this, findViewById(R.id.create), "CreateStash").toBundle());
    }


    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( IDs.UPDATE.equals(action) ) {// location update
                Location loc = intent.getParcelableExtra(IDs.LOCATION);
                if(loc != null) {
                    // An update that arrives before the map is ready is dropped entirely,
                    // including any message it carries.
                    if (mMap == null) {
                        Log.w(TAG, "Location update came, but the map is not ready yet!");
                        return;
                    }
                    setLocation(loc);
                    // The too-fast toast shows at most once per minute, and when it shows, the
                    // intent's own message is skipped. For example, a second fast fix 30 s later
                    // shows no warning but does show its message.
                    if( loc.getSpeed() > Consts.MAX_SPEED ) {
                        long now = System.currentTimeMillis();
                        if( now - last_too_fast_warning > Consts.MINUTE ) {
                            last_too_fast_warning = now;
                            Toast.makeText(MapActivity.this, R.string.too_fast, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                String msg = intent.getStringExtra(IDs.MESSAGE);
                if( msg != null )
                    Toast.makeText(MapActivity.this, msg, Toast.LENGTH_LONG).show();
            }
            else if( IDs.NOTE.equals(action) ) {
                String msg = intent.getStringExtra(IDs.MESSAGE);
                Toast.makeText(MapActivity.this, msg, Toast.LENGTH_LONG).show();
            }
            else if( IDs.CUR_STASHES.equals(action) ) {// stashes update
                ArrayList<Stash> items = intent.getParcelableArrayListExtra(IDs.STASHES);
                if(items == null) {
                    Log.e(TAG, "Got a stashes update without stashes!");
                    return;
                }
                putStashes(items);
                ArrayList<LatLng> positions = intent.getParcelableArrayListExtra("LOCATIONS");
                if( positions == null || mMap == null )
                    return;
                mMap.addPolyline(new PolylineOptions().width(5).color(Color.RED)).setPoints(positions);
            }
            else if( IDs.SHOW_STASH.equals(action) ) {
                // The incoming intent is reused with a new target, so its extras reach the stash
                // screen unchanged.
                intent.setClass(MapActivity.this, ShowStashActivity.class);
                startActivity(
                    intent,
                    getScaleUpActivityOptions().toBundle()
                );
            }
            else if( IDs.OPENED_STASH.equals(action) ) {
                intent.setClass(MapActivity.this, OpenedStashActivity.class);
                startActivity(
                    intent,
                    getScaleUpActivityOptions().toBundle()
                );
            }
            else if( IDs.ALERT.equals(action) )
                MainActivity.showAlert(intent, MapActivity.this);
            else if( IDs.QUESTION.equals(action) )
                MainActivity.askQuestion(intent, MapActivity.this);
        } // onReceive
    };
}  // class MapActivity
