/*
 * Checks two pieces of app wiring. First, the manifest must declare exactly one Glide module, and
 * its applyOptions must ask for ARGB_8888 decoding, read back by reflection from GlideBuilder's
 * private decodeFormat field. Second, Audio43015's layout must use the app's custom root and list
 * views, and the list must let go of its adapter once the screen is destroyed.
 */
package fr.norvivan.sihrg;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Glide module found from the manifest, and the custom views of the screen layout. */
@RunWith(RobolectricTestRunner.class)
public class GlideAndLayoutTest {
    @Test
    public void glideModuleAndScreenViews() throws Exception {
        Host host = new Host();
        List<GlideModule> modules = new ManifestParser(host.app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(host.app);
        modules.get(0).applyOptions(host.app, builder);
        // The field is private; if it is absent, getDeclaredField throws NoSuchFieldException and
        // the test fails.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));

        // The server must be running before the screen opens, because the track arrays name it.
        LocalServer.start();
        ActivityController<Audio43015> screen = host.open(Audio43015.class);
        ViewGroup content = screen.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof MaxTextureSizeLinearLayout);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // Leaving the window, the list lets go of its adapter
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
