/*
 * Turns theme attributes into resource ids and colour ints. getAttributeResourceId finds the
 * toolbar theme, and getToolbarStyle wraps a context in it. The colour getters then read from that
 * wrapped context, so an attribute such as textColorPrimary resolves against the toolbar's theme
 * rather than the screen's.
 */
package com.mivorio.dev794332.app1065329;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes: the toolbar's theme, which the theme attribute toolbar_theme names,
 * gives the colours of the controls drawn on the toolbar's colour.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource that the theme attribute attr names, 0 when the theme has none. */
	static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, an attribute that points to another attribute is followed to the
		// final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** context drawn in the theme or style resId. */
	static Context getToolbarStyle(Context context, int resId) {
		return new ContextThemeWrapper(context, resId);
	}

	/** The colour of text and icons in style: its android:textColorPrimary. */
	static int getControlColor(Context style) {
		return getAttributeColor(style, android.R.attr.textColorPrimary);
	}

	/** color with its alpha scaled by the android:disabledAlpha of style. */
	static int getDimmedColor(Context style, int color) {
		TypedArray values = style.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// Falls back to half opacity when the style has no disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// For example, opaque 0xFF336699 with alpha 0.5 gives round(255 × 0.5) = 128, so
		// 0x80336699; the mask keeps the RGB bits unchanged.
		return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xffffff);
	}

	/** The colour that the theme attribute attr gives; a colour list gives its default colour. */
	static int getAttributeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// Returns 0 (transparent black) when the attribute is unset.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
