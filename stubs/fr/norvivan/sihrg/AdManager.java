/*
 * A null layout is ignored; otherwise the strip is emptied and hidden.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: a plain stand-in for the ad service, which is not part of this build. It shows no ad:
 * loadInto hides the ad strip, and refresh has nothing to reload.
 */
public class AdManager {
    /** Would load an ad into layout; the stand-in leaves the strip empty and hidden. */
    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Would reload the shown ads; the stand-in shows none. */
    public static void refresh() {
    }
}
