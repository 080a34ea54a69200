/*
 * Resolves theme attributes to resource ids or colours and sorts a style into light or dark by its
 * primary text colour; the int that resolveTheme returns is what getContrastColor and getTintColor
 * expect.
 */
package fr.norvivan.sihrg;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours and styles from the themes. A theme, as resolveTheme returns it, is one of two
 * kinds: light (dark text) or dark (light text); the contrast and tint colours follow from it.
 */
public class ThemeUtils {
    private static final int THEME_LIGHT = 0;
    private static final int THEME_DARK = 1;

    // The alpha of secondary text on a light and on a dark theme.
    private static final int SECONDARY_ALPHA_LIGHT = 0x8A;
    private static final int SECONDARY_ALPHA_DARK = 0xB3;

    /** The resource id that the theme attribute attr points to, 0 when the theme has none. */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true resolves references, so an attribute pointing to another attribute ends at the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The kind of the style resId: dark when its primary text colour is light, light otherwise
     * (also when the style has no text colour).
     */
    public static int resolveTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Applied to a fresh Theme, so the style is read on its own, not layered on the context's
        // current theme.
        theme.applyStyle(resId, true);
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            if (a.hasValue(0)) {
                int color = a.getColor(0, Color.BLACK);
                // Weighted brightness from 0 to 1: white text gives 1.0 and a dark theme, black
                // gives 0 and a light one, and grey 0x808080 gives about 0.502, just over 0.5, so
                // dark.
                double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
                return (luminance > 0.5) ? THEME_DARK : THEME_LIGHT;
            }
        } finally {
            // The TypedArray is recycled whichever way the block exits.
            a.recycle();
        }
        return THEME_LIGHT;
    }

    /** The text colour that stands out on a theme of this kind. */
    public static int getContrastColor(int theme) {
        return (theme == THEME_DARK) ? Color.WHITE : Color.BLACK;
    }

    /** color made secondary for a theme of this kind: the same colour, partly transparent. */
    public static int getTintColor(int theme, int color) {
        int alpha = (theme == THEME_DARK) ? SECONDARY_ALPHA_DARK : SECONDARY_ALPHA_LIGHT;
        // Keeps red, green and blue and replaces the alpha; for example black 0xFF000000 on a
        // light theme gives 0x8A000000.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /** The colour of the theme attribute attr, -1 when the theme has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A literal colour in the theme is returned directly; a reference to a colour resource
            // is loaded through ContextCompat.
            if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        return -1;
    }
}
