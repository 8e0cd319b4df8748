/*
 * Each method resolves one attribute through obtainStyledAttributes and recycles the TypedArray
 * before returning, which a TypedArray requires once it has been read. The two to-colour methods
 * then reduce a ColorStateList from getTextColor to a single colour, each falling back on a given
 * value when there is no list.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The colour an attribute of the theme holds, or -1 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // -1 is also opaque white, so a theme that sets white cannot be told apart from one that
        // sets nothing.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The primary text colours of the theme with themeResId laid over the context's theme. */
    public static ColorStateList getTextColor(Context context, int themeResId) {
        // The wrapper lays themeResId over the context's theme for this lookup only; the context
        // itself is left unchanged.
        TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        ColorStateList colors = a.getColorStateList(0);
        a.recycle();
        return colors;
    }

    /** The colour of enabled text, or -1 with no colours. */
    public static int toPrimaryColor(ColorStateList colors) {
        return colors != null ? colors.getDefaultColor() : -1;
    }

    /** The colour of disabled text, the dimmed form of the primary one; highlight when the list has none. */
    public static int toSecondaryColor(ColorStateList colors, int highlight) {
        // A negated attribute in a state set means "not enabled", so this looks up the disabled
        // entry. A list with no entry for that state returns highlight.
        return colors != null ? colors.getColorForState(new int[] { -android.R.attr.state_enabled }, highlight) : highlight;
    }
}
