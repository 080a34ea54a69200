/*
 * Resolves the screen class by name inside this package and opens it through Host. It then reads
 * the recycler's PlaylistAdapter and the player's text views to print a numbered track list and
 * the current and total time. Last, it lays out the whole window at 480 by 800 and draws it into a
 * bitmap saved as target/<name>.png.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the screen named by -Dscreen under Robolectric, as the
 * launcher would, with the local server up, prints what it shows and writes a PNG of its window.
 * Its name doesn't end in Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio43015");
        LocalServer.start();
        // Class.forName throws for a name with no class in this package, but the generic cast
        // checks nothing at run time, so a class that is not an Activity fails only later.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("fr.norvivan.sihrg." + name);
        Activity activity = new Host().open(screen).get();
        System.out.println("Screen: " + name + " - " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Every row is cast to PlaylistAdapter, so the screen's recycler must use that adapter. A
        // null description prints the title alone, e.g. "  1. Tone A".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + (item.description == null ? "" : " - " + item.description));
        }
        System.out.println("Player: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out by hand at exactly the bitmap's size, so the picture
        // does not depend on how Robolectric sized the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
