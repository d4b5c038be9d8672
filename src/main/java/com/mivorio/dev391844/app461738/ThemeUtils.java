/*
 * Reads colours and resource ids from themes. All colour lookups go through colorOf. To read a
 * colour from an overlay, wrap the context with getThemedContext first and pass the result in,
 * since every other method reads only the theme of the context it is given.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the current theme and of a theme overlay such as R.attr.toolbar_theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points to, or 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with true follows references, so an attribute that points to another
        // attribute still yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme (or theme overlay) themeResId applied over its own theme. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme, black when the theme has none. */
    static int getPrimaryTextColor(Context themedContext) {
        return colorOf(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of the context's theme, or fallback when the theme has none. */
    static int getSecondaryTextColor(Context themedContext, int fallback) {
        return colorOf(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of an attribute of the context's theme, 0 when it is not set. */
    static int getAttrColor(Context context, int attr) {
        return colorOf(context, attr, 0);
    }

    private static int colorOf(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws, returning it to the shared
            // pool.
            values.recycle();
        }
    }
}
