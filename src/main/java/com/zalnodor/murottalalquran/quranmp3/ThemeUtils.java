/*
 * Looks theme attributes up through the context's theme, and reads one colour attribute out of a
 * given style resource.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours taken from the theme's styles.
 */
final class ThemeUtils
{
	// The tint kept when a style gives no control colour.
	private static final int DEFAULT_TINT = 0xDFFFFFFF;

	private ThemeUtils()
	{
	}

	/** Resource id the theme attribute points to; 0 when the theme does not set it. */
	static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true argument follows attribute references through to their final value.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** The control colour (colorControlNormal) of the style. */
	static int getThemeColor(Context context, int styleRes)
	{
		// Index 0 of the result is colorControlNormal, the only attribute asked for.
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { R.attr.colorControlNormal });
		try
		{
			return a.getColor(0, DEFAULT_TINT);
		}
		finally
		{
			// Recycled in finally, so the TypedArray is released even when getColor throws.
			a.recycle();
		}
	}
}
