/*
 * Reads colours and resource ids from a theme so the music controls are tinted to match it.
 * themedContext supplies a context for a given theme, getForegroundColor reads its primary text
 * colour, and getDisabledColor fades a colour by the theme's disabledAlpha.
 */
package com.ixnerio.ikikardesh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes, for tinting the music controls.
 */
public class ThemeUtils {

    /**
     * The resource a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With the true flag, references are followed to their final value; the result is 0 when
        // the attribute is unset or resolves to an inline value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour with the theme's disabled alpha applied.
     */
    public static int getDisabledColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Falls back to 0.5 when the theme lacks disabledAlpha; for example, alpha 255 at 0.3
        // gives round(76.5) = 77, with RGB unchanged.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0, transparent black, when the attribute is unset.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
