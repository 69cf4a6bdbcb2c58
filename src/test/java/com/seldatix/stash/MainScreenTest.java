/*
 * Checks the main screen with its location service: the service runs in the foreground with three
 * notification channels, answers item requests with the starting inventory, and after GPS fixes
 * the screen shows wealth, distance and speed. Reset clears distance, a fast fix is refused, and
 * Stop ends service and screen. A second test refuses the location permission and expects no
 * service.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public final Host host = new Host();

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void serviceStartsRestoresAndFeedsTheMainScreen() {
        MainActivity main = host.startGame();
        LocWatcher watcher = host.service.get();
        assertTrue(LocWatcher.isServiceOn());
        assertNotNull(shadowOf(watcher).getLastForegroundNotification());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, nm.getNotificationChannels().size());

        Intent items = host.request(new Intent("Get_items").putExtra("Item_mask", Item.Kind.MASK_ALL), "Items_list");
        ArrayList<Item> list = items.getParcelableArrayListExtra("Items");
        assertEquals(3, list.size());
        assertEquals(8, list.get(0).getQuantity());
        assertEquals(20, list.get(1).getQuantity());
        assertEquals(1, list.get(2).getQuantity());

        // loc_info stays visible until fixes arrive; after the second fix it is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.loc_info).getVisibility());
        host.fix(40.0, -74.0, 1.5f, 5);
        // 0.0009 degrees of latitude is about 100 m, shown as 0.1 km; 1.5 m/s shows as 5.4 km/h
        // (1.5 × 3.6).
        host.fix(40.0009, -74.0, 1.5f, 5);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.loc_info).getVisibility());
        assertEquals("0", text(main, R.id.wealth));
        assertEquals(main.getString(R.string.distance_caption) + " 0.1 km", text(main, R.id.distance));
        assertTrue(text(main, R.id.bonus).startsWith(main.getString(R.string.speed_caption) + " 5.4 km/h"));

        // The settle lets the reset reach the screen before the distance is read.
        main.findViewById(R.id.reset).performClick();
        host.settle();
        assertEquals(main.getString(R.string.distance_caption) + " 0.0 km", text(main, R.id.distance));

        // 12 m/s is 43.2 km/h, fast enough to draw the too-fast toast.
        host.fix(40.0018, -74.0, 12f, 5);
        assertEquals(main.getString(R.string.too_fast), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.stop).performClick();
        // Stop asks for the service to stop and closes the screen; destroying the controller does
        // what the system then would, and clearing host.service keeps Host's clean-up from
        // destroying it twice.
        assertEquals(LocWatcher.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        host.service.destroy();
        host.service = null;
        assertFalse(LocWatcher.isServiceOn());
    }

    @Test
    public void refusedPermissionShowsNeedPerm() {
        MainActivity main = host.agreedMain();
        // Without the permission, the main screen first explains why it needs location.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(main.getString(R.string.need_perm)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        var request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Both results are denials, so need_perm shows as a toast and no service is started.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.need_perm), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }
}
