package fr.norvivan.sihrg;

import android.content.Context;

/**
 * The screens' default colour and its text form.
 */
public class ColorUtils {
    /** The theme's accent colour (colorAccent), -1 when the theme has none. */
    public static int resolveDefault(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The colour as text, "#RRGGBB"; -1 ("no colour") takes the default colour. */
    public static Object resolve(Context context, int color) {
        if (color == -1) {
            color = resolveDefault(context);
        }
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
