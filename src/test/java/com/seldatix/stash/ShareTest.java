/*
 * Registers fake apps that accept ACTION_SEND with text/plain through Robolectric's package
 * manager and checks the share button. With one such app installed, a popup menu lists it, and
 * choosing it starts that app's activity with text that begins with share_text. An app whose
 * labelRes is 0 is listed under its nonLocalizedLabel. With no app installed, a chooser wrapping
 * the send intent opens instead.
 */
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

    /** Installs an app whose activity takes shared text; its label is a resource or, without one, plain. */
    private ApplicationInfo install(String packageName, String activity, int labelRes) {
        // The package is installed first, and the resolve info below then links its activity to
        // the same ApplicationInfo.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        app.applicationInfo.labelRes = labelRes;
        shadowOf(host.app.getPackageManager()).installPackage(app);
        ResolveInfo resolver = new ResolveInfo();
        resolver.activityInfo = new ActivityInfo();
        resolver.activityInfo.packageName = packageName;
        resolver.activityInfo.name = activity;
        resolver.activityInfo.applicationInfo = app.applicationInfo;
        // The activity is registered for an ACTION_SEND intent typed text/plain, which is what the
        // share button asks the package manager about.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), resolver);
        // Returned so a caller can set further label fields after installing.
        return app.applicationInfo;
    }

    @Test
    public void shareThroughAnInstalledMailApp() {
        // android.R.string.ok serves as the label resource.
        install("org.example.mail", "org.example.mail.Compose", android.R.string.ok);

        MainActivity main = host.agreedMain();
        main.findViewById(R.id.share).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, popup.getMenu().size());
        MenuItem offered = popup.getMenu().getItem(0);
        // The menu listener is invoked directly, which stands in for a tap on the single entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(offered);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
        // share_text is formatted with "0", and only the start of the sent text is compared.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_text, "0")));
    }

    @Test
    public void anAppLabelledByAPlainStringIsOffered() {
        // With labelRes 0, the title must come from nonLocalizedLabel.
        install("org.example.groupme", "org.example.groupme.Share", 0).nonLocalizedLabel = "GroupMe";
        MainActivity main = host.agreedMain();
        main.findViewById(R.id.share).performClick();
        assertEquals("GroupMe", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void withNoKnownAppTheChooserOpens() {
        MainActivity main = host.agreedMain();
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.share_text, "0")));
    }
}
