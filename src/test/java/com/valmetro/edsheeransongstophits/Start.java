/*
 * Builds the activity named by the activity system property, or Audio200848 by default, from this
 * package. It calls Platform's bind before setup and run after it. It then walks the decor view
 * tree to print what the screen shows, and renders that tree at a fixed 480 × 800 into a PNG.
 */
package com.valmetro.edsheeransongstophits;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=Start [-Dactivity=Audio200958]` opens a launcher activity in
 * Robolectric, prints what its screen shows and saves a screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Platform.ManagedDialogs.class)
public class Start {
    @Test
    public void start() throws Exception {
        Platform platform = new Platform();
        platform.bind(AudioService.class, "com.valmetro.edsheeransongstophits.audio.action.START");
        String name = getClass().getPackage().getName() + "." + System.getProperty("activity", "Audio200848");
        // Class.forName fails for an unknown name, and asSubclass throws ClassCastException if the
        // class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        platform.run();
        View screen = activity.getWindow().getDecorView();
        System.out.println("[" + activity.getTitle() + "]");
        print(screen);
        // EXACTLY specs force the window to 480 × 800 whatever its content asks for, so every
        // screenshot has the bitmap's size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in drawing order. A view that is not VISIBLE hides its whole
     * subtree, and a TextView with empty text falls back to its content description in
     * parentheses.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
