/*
 * Renders the help page from an HTML string resource with the location rationale inserted, and
 * resolves its embedded images to drawable resources by name.
 */
package com.seldatix.stash;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity implements Html.ImageGetter {
    private static final String TAG = "HelpActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme( SettingsActivity.isDay(this) ? R.style.AppTheme : R.style.AppThemeDark );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TextView hl = findViewById(R.id.help);
        String ht = getString(R.string.main_help, getString(R.string.location_service_rationale));
        // Only API 24 and later use the overload that takes this activity as image getter; older
        // versions render the text without resolving images.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            hl.setText(Html.fromHtml(ht, Html.FROM_HTML_MODE_LEGACY, this, null));
        } else {
            hl.setText(Html.fromHtml(ht));
        }
        hl.setMovementMethod(LinkMovementMethod.getInstance());
    }
    @Override
    public Drawable getDrawable(String source) {
        if( source == null ) return null;
        try {
            Resources res = getResources();
            // All slashes are removed and the rest is used as a drawable name, e.g. "/logo"
            // becomes "logo"; an unknown name gives ID 0 and a null result.
            String fileName = source.replace("/","");
            int id = res.getIdentifier(fileName, "drawable", getPackageName());
            if (id != 0) {
                Drawable d = res.getDrawable( id );
                if( d != null ) {
                    // Html needs bounds on the drawable to size the image, so its intrinsic size
                    // is used.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
                return d;
            }
        } catch( Exception ex ) {
            // Any lookup failure is logged and treated like a missing image.
            Log.e(TAG, source, ex);
        }
        return null;
    }
}
