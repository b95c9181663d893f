package com.lorroza.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ViewUtils {

	/**
	 * Converts dips to pixels
	 * 
	 * @param context
	 *            The context
	 * @param dips
	 *            The desired number of dips
	 * @return The calculated pixels equal to the number of dips
	 */
	public static int dipToPixels(Context context, int dips) {
		Resources r = context.getResources();
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; 10
		// dips at density 1.5 gives 15.5, which rounds to 15 or 16 as the fraction requires.
		int pixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics())+ 0.5f);
		return pixels;
	}

}
