/*
 * Static helpers that read the screen's orientation and pixel size from a Context's resources.
 */
package did.chicapps.cnco;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

	private ScreenUtils() {
	}

	public static boolean isLandscape(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen's width in portrait, in pixels: the shorter side of the display.
	 */
	public static int getPortraitWidth(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The minimum is the same in either orientation, so a 1920 by 1080 display gives 1080
		// whether it is held upright or sideways.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
	
}
