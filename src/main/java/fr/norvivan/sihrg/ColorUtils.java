package fr.norvivan.sihrg;

import android.content.Context;

/**
 * The screens' default colour.
 */
public class ColorUtils {
    /** The theme's accent colour (colorAccent), -1 when the theme has none. */
    public static int resolveDefault(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }
}
