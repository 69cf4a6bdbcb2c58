/*
 * Lets the user share a text built around the wealth string, either through a popup of matched
 * share targets or through the system chooser. createPopupMenu asks the package manager for
 * ACTION_SEND text handlers and keeps those matching a fixed list of name fragments. It adds one
 * menu item per match, using that ShareOption's hash code as the id, and onMenuItemClick maps the
 * clicked id back through the same list held in sos. Targets labelled with "facebook" get the text
 * on the clipboard and a package-only intent, other targets get an explicit component, and with no
 * match the chooser is used.
 */
package com.seldatix.stash;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper implements PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "ShareHelper";

    /**
     * Holds the label shown in the menu plus the package and activity that address the intent;
     * hashCode is not overridden, so menu ids are identity hashes.
     */
    class ShareOption {
        public String name; 
        public String package_name;
        public String activity_name;
        public ShareOption(String name_, String package_name_, String activity_name_) {
            name = name_;  package_name = package_name_; activity_name = activity_name_;
        }
    }
    /**
     * Replaced on each createPopupMenu call and read back by onMenuItemClick, so click ids only
     * match the list from the latest popup.
     */
    private List<ShareOption> sos;

    private Activity act;
    private Context  ctx;
    private String    wealth_s;

    public ShareHelper(Activity act_, String wealth_s_) {
        act = act_;
        ctx = act_;
        wealth_s = wealth_s_;
    }

    public final void createPopupMenu(View view) {
        sos = getShareProvider();
        // getShareProvider returns null when no resolver exists and an empty list when none match;
        // both cases drop to the chooser.
        if(sos != null && sos.size() != 0) {
            PopupMenu pm = new PopupMenu(ctx, view);
            pm.setOnMenuItemClickListener(this);
            pm.inflate(R.menu.share);
            Menu menu = pm.getMenu();
            for(ShareOption so : sos) {
                menu.add(Menu.NONE, so.hashCode(), Menu.NONE, so.name);
            }
            pm.show();
        } else 
            shareVia(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if( sos == null ) return false;
        for(ShareOption so : sos) {
            if( id == so.hashCode() ) {
                // Matched on the lower-cased app label, not the package name.
                if( so.name.toLowerCase().contains("facebook") )
                    return shareViaFB(so.package_name);
                return shareVia(so);
            }
        }
        return false;
    }

    private final boolean shareViaFB(String pkg_name) {
        try {
            String strAppName    = ctx.getString(R.string.app_name);
            // share_text is formatted with wealth_s, and share_html with the store link and
            // wealth_s.
            String strText       = ctx.getString(R.string.share_text, wealth_s);
            String strPlayMarket = ctx.getString(R.string.play_market);
            String strHTML = ctx.getString(R.string.share_html, strPlayMarket, wealth_s);
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // The plain text goes to the clipboard as well as the extras; unlike shareVia, only
            // the package is set, leaving the target app to resolve its activity.
            cm.setPrimaryClip(ClipData.newPlainText(strAppName, strText));

            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .putExtra(Intent.EXTRA_SUBJECT, strAppName)
                    .putExtra(Intent.EXTRA_TEXT, strText + "\n\n" + strPlayMarket)
                    .putExtra(Intent.EXTRA_HTML_TEXT, strHTML)
                    .setPackage(pkg_name);
            // Any exception, such as no activity handling the intent, turns into a toast and a
            // false result.
            act.startActivity(share);
            return true;
        } catch (Exception e) {
            Toast.makeText(ctx, "There is no valid client application installed.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private final boolean shareVia(ShareOption so) {
        try {
            String strPlayMarket = ctx.getString(R.string.play_market);
            String strText = ctx.getString(R.string.share_text, wealth_s);
            String strHTML = ctx.getString(R.string.share_html, strPlayMarket, wealth_s);
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name))
                    .putExtra(Intent.EXTRA_HTML_TEXT, strHTML)
                    .putExtra(Intent.EXTRA_TEXT, strText + "\n\n" + strPlayMarket);
            // With an option, the intent names the exact activity found by getShareProvider;
            // without one, a chooser titled with the share text lets the user pick.
            if( so != null ) {
                share = share.setPackage(so.package_name)
                             .setComponent(new ComponentName(so.package_name, so.activity_name));
            } else 
                share =  Intent.createChooser(share, strText);
            act.startActivity(share);
            return true;
        } catch (Exception e) {
            Toast.makeText(ctx, "There is no valid client application installed.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }
    
    private final List<ShareOption> getShareProvider() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> rl = ctx.getPackageManager().queryIntentActivities(intent, 0);
        if( rl.isEmpty() ) return null; 
        Log.d(TAG, "Found resolvers: " + rl.size());
        ArrayList<ShareOption> sos = new ArrayList<>();
        // A resolver is kept when its lower-cased package or activity name contains any of these
        // fragments; for example, an activity class containing "mail" qualifies in any package.
        String[] approved_packages = {"mail",                      "facebook",
                                      "twitter",                   "tumblr",
                                      "vkontakte",                 "groupme"};
        for( ResolveInfo ri : rl ) {
                ActivityInfo ai = ri.activityInfo;
                Log.d(TAG, ri.toString());
                try {
                    // The loop does not stop after a match, so a resolver matching two fragments,
                    // such as both "mail" and "facebook", is added twice.
                    for( String p : approved_packages ) {
                        if( ai.packageName.toLowerCase().contains(p) || ai.name.toLowerCase().contains(p) ) {
                            // Among "twitter" matches, only activities whose name contains
                            // "composer" are kept.
                            if( p.equals("twitter") && !ai.name.toLowerCase().contains("composer") )
                                continue;
                            Log.d(TAG, "Found : " + ri.toString());
                            Resources r = ctx.getPackageManager().getResourcesForApplication(ai.applicationInfo);
                            // break leaves only the fragment loop and moves on to the next
                            // resolver.
                            if( r == null ) break;
                                // An app whose label is a plain string has no label resource.
                                String app_name = ai.applicationInfo.labelRes != 0 ? r.getString(ai.applicationInfo.labelRes)
                                        : ai.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
                                if( app_name == null ) break;
                                    Log.d(TAG, "Added for sharing: " + app_name + " " + ai.packageName);
                                    sos.add(new ShareOption(app_name, ai.packageName, ai.name));
                        } 
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that cannot be found during the lookup is logged and skipped;
                    // options already added stay in the list.
                    Log.e(TAG, ri.toString(), e);
                }
        }
        return sos;
    }    

    /**
     * Inflates to_share into a detached RelativeLayout and fills in the share text. It then
     * measures with UNSPECIFIED so the view takes its natural size, lays it out at that size, and
     * draws it onto an ARGB_8888 bitmap of the same size; any failure is logged and gives null.
     */
    private final Bitmap createBitmap() {
        try {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout shl = new RelativeLayout(ctx);
            inflater.inflate(R.layout.to_share, shl, true);

            TextView wt_tv = shl.findViewById(R.id.share_text);
            wt_tv.setText(ctx.getString(R.string.share_text, wealth_s));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            shl.setLayoutParams(lp);
            // A view not attached to a window is never measured or laid out by the framework, so
            // both steps run by hand before draw.
            int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            shl.measure(measureSpec, measureSpec);
            shl.layout(0, 0, shl.getMeasuredWidth(), shl.getMeasuredHeight());

            Bitmap b = Bitmap.createBitmap(shl.getMeasuredWidth(), shl.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            shl.draw(c);
            return b;
        } catch(Exception e) {
            Log.e(TAG, "", e);
        }
        return null;
    }

    private final Uri getImageContentUri(Bitmap bmp) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // insertImage stores the bitmap in the shared media store under the title "Stash
            // result" and returns its URI as a string; any exception here yields null.
            String path = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bmp, "Stash result", null);
            Log.d(TAG, "Bitmap inserted as " + path);
            return Uri.parse(path);
        } catch(Exception e) {
            Log.e(TAG, "Can't insert image to the media store", e);
        }
        return null;
    }
}
