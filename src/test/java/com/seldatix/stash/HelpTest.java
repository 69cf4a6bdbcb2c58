/*
 * Checks that the help button opens a text holding the location rationale, four inline images that
 * each have a drawable, the first 40 pixels wide, and exactly one link.
 */
package com.seldatix.stash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Rule public final Host host = new Host();

    @Test
    public void helpShowsRationaleImagesAndLinks() {
        MainActivity main = host.agreedMain();
        main.findViewById(R.id.help).performClick();
        HelpActivity help = (HelpActivity) host.follow(main);
        // The help view holds styled text, so its images and links can be read back as spans.
        Spanned text = (Spanned) ((TextView) help.findViewById(R.id.help)).getText();
        assertTrue(text.toString().contains(help.getString(R.string.location_service_rationale)));
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(4, images.length);
        for (ImageSpan image : images) assertNotNull(image.getDrawable());
        assertEquals(40, images[0].getDrawable().getIntrinsicWidth());
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
    }
}
