package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public final Host host = new Host();

    @Test
    public void shareThroughAnInstalledMailApp() {
        PackageInfo mail = new PackageInfo();
        mail.packageName = "org.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        mail.applicationInfo.labelRes = android.R.string.ok;
        shadowOf(host.app.getPackageManager()).installPackage(mail);
        ResolveInfo compose = new ResolveInfo();
        compose.activityInfo = new ActivityInfo();
        compose.activityInfo.packageName = mail.packageName;
        compose.activityInfo.name = "org.example.mail.Compose";
        compose.activityInfo.applicationInfo = mail.applicationInfo;
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), compose);

        MainActivity main = host.agreedMain();
        main.findViewById(R.id.share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, popup.getMenu().size());
        MenuItem offered = popup.getMenu().getItem(0);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(offered);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_text, "0")));
    }

    @Test
    public void withNoKnownAppTheChooserOpens() {
        MainActivity main = host.agreedMain();
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_text, "0")));
    }
}
