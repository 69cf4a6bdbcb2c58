/*
 * Follows the chain of launches by building each started activity in turn until one starts nothing
 * more, then reports that last one. After each activity is set up, idling the main looper runs its
 * posted work, so any startActivity call is recorded before the loop checks for it. The front
 * screen's decor view is then walked for texts and drawn into a bitmap at the configured 360x640
 * dp xhdpi size, and NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.seldatix.stash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would, under Robolectric: the launcher activity from the
 * manifest, then each activity the app starts from there. Prints the texts on the screen in front
 * and writes it to target/screen.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity front = null;
        // If the package has no launch intent, front stays null and the print below throws
        // NullPointerException.
        while (launch != null) {
            // The class named in the intent is loaded and built with the intent itself; setup runs
            // create, start, resume and makes the window visible.
            front = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Returns and removes the next activity this one started, or null, which ends the
            // loop.
            launch = shadowOf(front).getNextStartedActivity();
        }
        System.out.println("Screen in front: " + front.getClass().getSimpleName());
        View root = front.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the laid-out decor view's size; at w360dp and xhdpi (2x), the width is
        // 720 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and opening the stream fails
        // if target does not exist there.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
