/*
 * Opens one screen in a 360×640 dp xhdpi window with native graphics, as the launcher would, waits
 * up to 10 s for its list to fill while running the services it starts, then lays the window out
 * at 720×1280 pixels. It prints the title, the rows, the player buttons and the times, then draws
 * the window into a PNG under target.
 */
package com.ixnerio.ikikardesh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
 * The start command (see README): opens the screen named by -Dscreen as the launcher would,
 * prints what it shows and saves a picture of it. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The screen's simple class name, e.g. -Dscreen=Audio301238; Class.forName throws when no
        // such class is in this package.
        String name = System.getProperty("screen", "Audio301238");
        // No recorder is made here, so the manager is reset directly, dropping receivers that
        // earlier tests in the same JVM left on the shared instance.
        TestSupport.resetLocalBroadcasts();
        TestSupport.Host host = new TestSupport.Host();
        host.startAudioService();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.ixnerio.ikikardesh." + name);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        long end = System.currentTimeMillis() + 10000;
        // Waits for any rows rather than a known count, and after 10 s goes on without failing, so
        // an empty list is still printed and drawn.
        while ((list.getAdapter() == null || list.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < end) {
            host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.getWindow().getDecorView();
        // 720×1280 pixels is the 360×640 dp configuration at xhdpi's factor of 2; measuring and
        // laying out the decor by hand gives every view a size before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        System.out.println("Title: " + screen.getTitle());
        // Only rows the layout manager created are children, so a long list prints just those that
        // fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Track " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title_text)).getText()
                    + (row.isSelected() ? " (current)" : ""));
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Play button: " + visibility(screen.findViewById(R.id.play))
                + ", pause button: " + visibility(screen.findViewById(R.id.pause)));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        System.out.println("Time: " + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText() + ", seek bar " + seekBar.getProgress() + " of " + seekBar.getMax());

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this really render the pixels of the whole window.
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist, or FileOutputStream
        // throws.
        File png = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
