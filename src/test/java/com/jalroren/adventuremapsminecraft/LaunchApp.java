/*
 * Builds the activity whose class name comes from the screen property and waits until the feed
 * list has an adapter or a toast has appeared. It then lays the window out at the display size,
 * prints every visible text and draws the window into a PNG. settle is public and static because
 * MainActivityTest reuses it to wait for the feed load.
 */
package com.jalroren.adventuremapsminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in its host, Robolectric: mvn -q test -Dtest=LaunchApp [-Dscreen=MediaPlayerActivity].
 * Prints the screen's texts and saves it as target/SCREEN.png. The normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Runs the main looper until settled holds, for at most ten seconds.
     */
    public static void settle(BooleanSupplier settled) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the ten seconds. On timeout it returns silently, so
        // callers fail in their own assertions.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks queued on the main looper, such as results posted back from
            // background work, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (settled.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void launch() throws Exception {
        // The device's media decoder: every sound lasts three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The name is relative to the activities package, e.g. MediaPlayerActivity; asSubclass
        // throws for a class that is not an Activity.
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> screenClass = Class.forName(
                "com.jalroren.adventuremapsminecraft.activities." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        ListView feed = (ListView) activity.findViewById(R.id.rssList);
        // Screens without rssList give a null feed, so settle returns after the first idle.
        settle(() -> feed == null || feed.getAdapter() != null || ShadowToast.getLatestToast() != null);

        View window = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor view to the display size; without this measure and layout
        // pass the views would have no size to print or draw.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        printTexts(window);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        // ARGB_8888 keeps the alpha channel; PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts print depth-first in view order, and empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
