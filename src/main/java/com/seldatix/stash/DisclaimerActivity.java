/*
 * Shows the disclaimer and requires an explicit choice: OK launches MainActivity with AGREED set,
 * Cancel just closes, and Back only shows a reminder.
 */
package com.seldatix.stash;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DisclaimerActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme( SettingsActivity.isDay(this) ? R.style.AppTheme : R.style.AppThemeDark );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        TextView dt = findViewById(R.id.disclaimer_text);
        String loc_rationale = getString(R.string.location_service_rationale);
        // Html.fromHtml ignores plain newlines, so they become <br/> before the two texts are
        // inserted into the disclaimer format string.
        loc_rationale = loc_rationale.replace( "\n", "<br/>" );
        String app_modes = getString(R.string.app_modes_explanation);
        app_modes = app_modes.replace( "\n", "<br/>" );
        dt.setText(Html.fromHtml(getString( R.string.disclaimer_text, loc_rationale + app_modes )));
        // Without this movement method, links in the HTML would not respond to taps.
        dt.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * super is not called, so Back never closes the screen.
     */
    @Override  public void onBackPressed() {
        Toast.makeText(this, R.string.need_agree, Toast.LENGTH_SHORT ).show();
    };

    @Override
    public void onClick(View v) {
        onButtonClick(v);
    }

    public void onButtonClick(View v) {
        if(v.getId() == R.id.ok) {
            Intent it = new Intent(this, MainActivity.class);
            it.putExtra(MainActivity.AGREED, true);
            startActivity(it);
        }
        // Runs for either button, so this screen is not left open behind MainActivity.
        finish();
    }
}
