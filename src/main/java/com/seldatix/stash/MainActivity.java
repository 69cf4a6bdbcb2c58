/*
 * Runs the app's main screen: entry is gated on an agreement timestamp in activity-private
 * preferences, then each onResume reads the units preference, marks LocWatcher interactive,
 * registers a local broadcast receiver and either asks for a fresh location or goes through the
 * permission flow that ends by starting LocWatcher. UPDATE broadcasts feed display() and keep the
 * latest location-bearing intent, which onShowMap later reuses as the intent that opens
 * MapActivity. The receiver is registered in onResume and unregistered in onPause, so broadcasts
 * reach this screen only while it is in the foreground. The static dialog helpers take any
 * Context; showAlert uses the static currently_showing to skip repeating the alert message that is
 * already open.
 */
package com.seldatix.stash;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.transition.Explode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
                          implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MainActivity";
    /**
     * Request code that ties the system permission request to its answer in
     * onRequestPermissionsResult.
     */
    private static final int PERM_REQ = 3478;
    /**
     * Boolean extra name; when true on the launching intent, onCreate stores the agreement before
     * testing for it.
     */
    public static final String AGREED = "AGREED";
    /**
     * Time in ms of the last over-speed toast; it starts at 0, so the first over-speed update
     * always warns.
     */
    private long last_too_fast_warning;
    /**
     * last_theme keeps the day/night value the theme was built with, compared again in onResume;
     * units_km is refreshed from preferences on every resume.
     */
    private boolean last_theme, units_km;
    /**
     * Latest UPDATE intent that carried a location; stays null until one arrives and is reused by
     * onShowMap.
     */
    private Intent last_update_intent;
    /**
     * Built on the first share with the wealth text of that moment and reused for later shares.
     */
    private ShareHelper share_hlp;
    /**
     * Message of the alert dialog opened by showAlert; static so it spans activity instances,
     * cleared by that dialog's OK button.
     */
    public  static String currently_showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the views inflated later use it.
        last_theme = isDay();
        setTheme(last_theme ? R.style.AppTheme : R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An AGREED=true extra stores the timestamp first, so the check below lets the screen
        // open.
        if( intent != null )
            if (intent.getBooleanExtra(MainActivity.AGREED, false)) {
                setAgreed();
            }

        // With no stored timestamp the activity hands over to the disclaimer and finishes without
        // inflating its layout.
        if( isNotAgreed() ) {
            showDisclaimer();
            return;
        }
        Window window = getWindow();
        // requestFeature has to precede setContentView, otherwise the window throws.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        Explode explode = new Explode();
        window.setExitTransition(explode);
        setContentView(R.layout.activity_main);
        ActionBar ab = getSupportActionBar();
        if( ab != null ) {
            ab.setLogo(R.drawable.ic_launcher);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        else
            Log.e(TAG, "No action bar !");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resuming\n");
        // If the day/night setting changed while the screen was away, a new instance is started so
        // onCreate applies the other theme; the return skips the rest of the setup for this
        // finishing instance.
        if( last_theme != isDay() ) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        final SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // Any value other than "km" selects miles.
        String units = shared_pref.getString("units", "km");
        units_km = "km".equals(units);
        // Marks the UI as visible for LocWatcher; onPause clears it again.
        LocWatcher.setInteractive(true);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter intents = new IntentFilter();
        intents.addAction(IDs.UPDATE);
        intents.addAction(IDs.ALERT);
        intents.addAction(IDs.NOTE);
        intents.addAction(IDs.QUESTION);
        lbm.registerReceiver(messageReceiver, intents);
        // A running service only needs the location source checked before a fresh location is
        // requested; otherwise the permission flow runs, and it starts the service.
        if( LocWatcher.isServiceOn() ) {
            if( checkLocationSource() )
                lbm.sendBroadcast(new Intent(IDs.GET_LOCATION));
        }else
            requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing\n");
        LocWatcher.setInteractive(false);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Destroying\n");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // ALERT intents are re-targeted to MapActivity and started as they are, so their action
        // and extras reach the map.
        if(IDs.ALERT.equals(intent.getAction())) {
            intent.setClass(this, MapActivity.class);
            startActivity(intent);
            Log.d(TAG, "Alert happened!!!!!!!!!!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startLocWatcherService() {
        Log.d(TAG, "Starting the service");
        Intent intent = new Intent(this, LocWatcher.class);
        // From Android O on, a service started from here must go through startForegroundService
        // and then promote itself to the foreground.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            startForegroundService(intent);
        else
            super.startService(intent);
    }

    private boolean checkLocationSource() {
        Log.d(TAG, "Checking is the GPS enabled");
        int location_mode = 0;
        try {
            // location_mode
            //  0 LOCATION_MODE_OFF (also assumed when the setting is missing)
            //  1 LOCATION_MODE_SENSORS_ONLY
            //  2 LOCATION_MODE_BATTERY_SAVING
            //  3 LOCATION_MODE_HIGH_ACCURACY
            location_mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "", e);
        }
        // Only the OFF mode prompts; OK in the dialog opens the system location settings, and the
        // method returns false at once without waiting for the user.
        if( location_mode == 0 ) {
            int icon_rid = isDay() ? android.R.drawable.ic_menu_info_details : android.R.drawable.ic_menu_mylocation;
            showMessageOKCancel(this, getString(R.string.need_gps) + getString(R.string.location_service_rationale),
                    icon_rid,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                        }
                    }
            );
            return false;
        }
        return true;
    }

    /**
     * Gathers every missing permission into one request; the rationale text is built only when
     * fine location is missing.
     */
    private void requestPermissions() {
        List<String> needed = new ArrayList<String>();
        StringBuilder msg = new StringBuilder();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
            msg.append(getString(R.string.need_perm));
            msg.append("\n\n\n");
            msg.append(getString(R.string.location_service_rationale));
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
        if( Build.VERSION.SDK_INT >= 33 )
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        if( !needed.isEmpty() ) {
            int icon_rid = isDay() ? android.R.drawable.ic_menu_info_details : android.R.drawable.ic_dialog_info;
            // OK hands the list to the system request under PERM_REQ; Cancel only shows a toast,
            // so the service stays stopped until a later attempt.
            showMessageOKCancel(this, msg.toString(), icon_rid,
                    (dialog, which) -> ActivityCompat.requestPermissions(MainActivity.this, needed.toArray(new String[needed.size()]), PERM_REQ),
                    (dialog, which) -> Toast.makeText(MainActivity.this, R.string.need_perm, Toast.LENGTH_LONG).show()
            );
        }else{
            // With nothing missing the service is started when not running; checkLocationSource
            // only shows its prompt here, its result does not block the start.
            Log.d(TAG, "All permissions were granted before");
            checkLocationSource();
            if( !LocWatcher.isServiceOn()) startLocWatcherService();
        }
    }

    /**
     * Only the fine location entry is acted on: denial shows a toast and stops, grant checks the
     * source and starts the service; the notification result is ignored and empty arrays do
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERM_REQ:
                for( int i = 0; i < permissions.length; i++ ) {
                    if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        if( grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                            Toast.makeText(this, R.string.need_perm, Toast.LENGTH_LONG).show();
                            return;
                        }else if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                            Log.d(TAG, "Location permission has been granted");
                            checkLocationSource();
                            if( !LocWatcher.isServiceOn()) startLocWatcherService();
                        }
                    }
                }
                return;
        }
    }

    public void display(Stalker stalker, Location location) {
        // Over-speed warnings are limited to one per 30 s, and only the update that shows a
        // warning skips the display; an over-speed update 10 s after a warning is displayed
        // normally.
        if( location != null && location.getSpeed() > Consts.MAX_SPEED ) {
            if( System.currentTimeMillis() - last_too_fast_warning > 30 * 1000 ) {
                last_too_fast_warning = System.currentTimeMillis();
                Toast.makeText(this, R.string.too_fast, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if( stalker != null ) {
            TextView wealth_tv = findViewById(R.id.wealth);
            wealth_tv.setText(String.valueOf(stalker.getWealth()));
            String dist;
            // Distance is divided as metres: 12345 gives " 12.3 km", or metres over M_IN_MI for
            // miles; the decimal separator follows the default locale.
            if( units_km )
                dist = String.format(Locale.getDefault(), " %.1f km", stalker.getDistance()/1000.0);
            else
                dist = String.format(Locale.getDefault(), " %.1f mi", stalker.getDistance()/Consts.M_IN_MI);
            TextView distance = findViewById(R.id.distance);
            distance.setText(getString(R.string.distance_caption) + dist);
            String speedStr;
            // The factors treat average speed as metres per second: 10 gives " 36.0 km/h", and
            // times 3600 over M_IN_MI gives miles per hour.
            if( units_km )
                speedStr = String.format(Locale.getDefault(), " %.1f km/h  ", stalker.getAverageSpeed()*3.6f);
            else
                speedStr = String.format(Locale.getDefault(), " %.1f mph  ", stalker.getAverageSpeed()*3600/Consts.M_IN_MI);
            String bonus_msg = getString(R.string.speed_caption) +  speedStr +
                    getString(R.string.bonus_caption) + " " +  String.valueOf(stalker.getBonus(false));
            TextView bonus = findViewById(R.id.bonus);
            bonus.setText(bonus_msg);
        }
    }

    public void storeLastUpdate(Intent received_intent) {
        last_update_intent = received_intent;
    }

    /**
     * Agreement lives in this activity's own preferences, apart from the default preferences that
     * hold "units"; the -1 default below means never agreed.
     */
    final String agreedKey = "agreed_at";
    private final boolean isNotAgreed() {
        SharedPreferences sp  = getPreferences(MODE_PRIVATE);
        return sp.getLong(agreedKey, -1) < 0;
    }

    private final void setAgreed() {
        SharedPreferences sp  = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(agreedKey, System.currentTimeMillis());
        editor.apply();
    }

    private final void showDisclaimer() {
        Intent intent = new Intent(this, DisclaimerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Help dialog for any context; its icon follows the day/night setting and it has only an OK
     * button.
     */
    public static void showHelp(Context ctx, int help_message_id ) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).
                setTitle(ctx.getString(R.string.help)).
                setMessage(ctx.getString(help_message_id)).
                setIcon(SettingsActivity.isDay(ctx) ? android.R.drawable.ic_menu_info_details : android.R.drawable.ic_dialog_info).
                setPositiveButton(android.R.string.ok, null).
                create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alertDialog.show();
    }

    /**
     * Shows a question from an intent; OK broadcasts ANSWER with the message id (0 when absent)
     * and the stash id only when one was given (absent is -1), while Cancel sends nothing.
     */
    public static void askQuestion(Intent i, final Context ctx) {
        String msg = i.getStringExtra(IDs.MESSAGE);
        final int message_id = i.getIntExtra(IDs.MESSAGE_ID, 0);
        final long stash_id = i.getLongExtra(IDs.STASH_ID, -1);
        int icon_rid = i.getIntExtra(IDs.ICON_ID, R.drawable.stash_icon);
        showMessageOKCancel(ctx, msg, icon_rid, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent answer = new Intent(IDs.ANSWER);
                        answer.putExtra(IDs.MESSAGE_ID, message_id);
                        if( stash_id >= 0 )
                            answer.putExtra(IDs.STASH_ID, stash_id);
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
                        lbm.sendBroadcast(answer);
                        return;
                }
            }
        } );
    }

    /**
     * Four-argument form: a Cancel button is still shown when ok_listener is set, but it only
     * dismisses the dialog.
     */
    public static void showMessageOKCancel(Context context, String message, int icon_id,
                                           DialogInterface.OnClickListener ok_listener) {
        showMessageOKCancel(context, message, icon_id, ok_listener, null);
    }

    public static void showMessageOKCancel(Context context, String message, int icon_id,
                                           DialogInterface.OnClickListener ok_listener,
                                           DialogInterface.OnClickListener cancel_listener
                                           ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).
                setTitle(context.getString(R.string.attention)).
                setIcon(icon_id).
                setPositiveButton(android.R.string.ok, ok_listener);
        // A Cancel button is added only when an OK listener exists; with a null one the dialog has
        // just OK.
        if( ok_listener != null )
            builder.setNegativeButton(android.R.string.cancel, cancel_listener);
        AlertDialog alert = builder.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alert.show();
    }

    /**
     * Skips an alert whose message equals the one already open; a null message is never skipped.
     */
    public static void showAlert(Intent intent, final Context context) {
        String title = intent.getStringExtra(IDs.TITLE);
        String message = intent.getStringExtra(IDs.MESSAGE);
        if( message != null ) {
            if( message.equals(currently_showing) ) {
                return;
            }
        }
        currently_showing = message;
        // -1 marks "no icon given" and selects the system alert icon.
        int icon = intent.getIntExtra(IDs.ICON_ID, -1);
        AlertDialog alertDialog = new AlertDialog.Builder(context).
                setTitle(title).
                setMessage(message).
                setIcon(icon == -1 ? android.R.drawable.ic_dialog_alert : icon).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currently_showing = null;
                    }
                }).
                create();
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        alertDialog.show();
    }

    /**
     * Dispatches the four actions registered in onResume: UPDATE refreshes the screen, NOTE shows
     * a toast, ALERT and QUESTION open dialogs.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(IDs.UPDATE.equals(action)) {
                // will get the Location and the Stalker, if the Stalker exists already
                Location location = intent.getParcelableExtra( IDs.LOCATION );
                // Only updates with a location are kept for the map, and they hide the loc_info
                // view.
                if( location != null ) {
                    storeLastUpdate(intent);
                    findViewById(R.id.loc_info).setVisibility(View.INVISIBLE);
                }
                Stalker stalker = null;
                Bundle b = intent.getBundleExtra(IDs.STALKER);
                if( b != null ) {
                    // The Stalker parcel sits inside a Bundle, which needs the app class loader
                    // before the custom Parcelable can be read back.
                    b.setClassLoader(Stalker.class.getClassLoader());
                    stalker = b.getParcelable(IDs.STALKER);
                }
                // Called even when both values are null; display then only does the speed check.
                display(stalker, location);
                String text = intent.getStringExtra(IDs.MESSAGE);
                if( text != null )
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }else if (IDs.NOTE.equals(action)) {
                String message = intent.getStringExtra(IDs.MESSAGE);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }else if (IDs.ALERT.equals(action)) {
                showAlert(intent, MainActivity.this);
            }else if (IDs.QUESTION.equals(action)) {
                askQuestion(intent, MainActivity.this);
            }
        }
    };

    /**
     * Opening the map needs, in order, a running service, a location source that is on and usable
     * Google Play services; each failed step shows its own prompt and stops.
     */
    public void  onShowMap ( View view ) {
        if( !LocWatcher.isServiceOn() ) {
            requestPermissions();
            return;
        }
        if( !checkLocationSource() )
            return;
        try {
            GoogleApiAvailability  instance = GoogleApiAvailability.getInstance();
            if( instance == null ) {
                Toast.makeText(this, "Need Google Play services to be installed", Toast.LENGTH_LONG).show();
                return;
            }
            int api_ret = instance.isGooglePlayServicesAvailable(getApplicationContext());
            if( api_ret != ConnectionResult.SUCCESS ) {
                // SERVICE_INVALID shows the library's error dialog when it has one; otherwise it
                // falls through to the generic error toast.
                if( api_ret == ConnectionResult.SERVICE_INVALID ) {
                    Dialog dialog = instance.getErrorDialog(this, api_ret, 0);
                    if( dialog != null ) {
                        dialog.show();
                        return;
                    }
                }
                if( api_ret == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ) {
                    Toast.makeText(this, R.string.svc_update, Toast.LENGTH_LONG).show();
                    // An outdated Play services install sends the user to its store page; a
                    // missing store app is only logged.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    try { startActivity(viewIntent); } catch (Exception err) {
                        Log.e(TAG, "Can't open the market application", err);
                    }
                    return;
                }
                Toast.makeText(this, "Google Play Services error " + api_ret + ": " + instance.getErrorString(api_ret), Toast.LENGTH_LONG).show();
            }else {
                // The last update intent is reused so MapActivity starts with the latest location
                // extras; without one, an empty intent opens the map and a fresh location is
                // requested.
                Intent intent = last_update_intent;
                if( intent == null ) {
                    intent = new Intent(this, MapActivity.class);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IDs.GET_LOCATION));
                }
                intent.setClass(this, MapActivity.class);
                View map_view = findViewById(R.id.map);
                // The scale-up starts from the map button inset 40 px on the left: a width of 400
                // gives start x 40 and width 360.
                ActivityOptions op = ActivityOptions.makeScaleUpAnimation(map_view, 40, 0, map_view.getWidth() - 40, map_view.getHeight());
                startActivity(intent, op.toBundle());
            }
        }catch(Exception err) {
            Log.e(TAG, "Google Play Services error", err);
        }
    }

    public void  onShare ( View view ) {
        TextView wealth_tv = findViewById(R.id.wealth);
        // The cast expects the TextView to hold a String.
        String wealth = (String)wealth_tv.getText();
        if( share_hlp == null )
            share_hlp = new ShareHelper(this, wealth);
        share_hlp.createPopupMenu(view);
    }
    public void  onHelp ( View view ) {
        view = findViewById(R.id.help);
        ActivityOptions op = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        startActivity(new Intent(this, HelpActivity.class), op.toBundle());
    }
    public void  onItems ( View view ) {
        view = findViewById(R.id.items);
        // Same scale-up as the map button, with a 10 px left inset.
        ActivityOptions op = ActivityOptions.makeScaleUpAnimation(view, 10, 0, view.getWidth()-10, view.getHeight());
        startActivity(new Intent(this, ItemsActivity.class), op.toBundle());
    }
    public void  onResetDist( View view )  {
        // Broadcasts a reset of the travelled distance to whatever listens for RESET_DIST.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IDs.RESET_DIST));
    }

    /**
     * Day/night choice comes from SettingsActivity and decides both the theme and the dialog
     * icons.
     */
    public boolean isDay() {
        return SettingsActivity.isDay(this);
    }

    public void  onSettings ( View view ) {
        view = findViewById(R.id.settings);
        ActivityOptions op = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        startActivity(new Intent(this, SettingsActivity.class), op.toBundle());
    }
    /**
     * Click handler with a View argument, distinct from the lifecycle onStop(); it stops
     * LocWatcher and closes this screen.
     */
    public void  onStop     ( View view ) {
        stopService(new Intent(this, LocWatcher.class));
        Log.d(TAG, "service is supposed to be stopped");
        finish();
    }

}
