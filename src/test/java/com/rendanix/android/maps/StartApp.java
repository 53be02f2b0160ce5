/*
 * Runs start-up in Robolectric. PreActivity is built through its lifecycle, and the activity it
 * asked to start is read from its shadow and built with that intent. The resulting screen's
 * visible texts are then printed depth first, and its decor view is drawn into a PNG.
 */
package com.rendanix.android.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendanix.android.maps.util.PreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import trackingstub.TrackingServer;

/**
 * The start command (see README): starts the tracking-server stand-in, opens util.PreActivity as
 * the launcher would, follows it to the screen it opens, prints that screen's name and texts and
 * saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackingServer.start();
        Activity launcher = Robolectric.buildActivity(PreActivity.class).setup().get();
        // Robolectric records started activities rather than launching them; this is null if
        // PreActivity started none.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Passing the recorded intent gives the screen the same extras through getIntent().
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);

        // createBitmap throws when either size is 0, so setup() must have laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Falls back to the hint, so an empty field hinted "Name" prints "Name".
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
