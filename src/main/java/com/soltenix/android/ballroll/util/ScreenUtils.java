/*
 * Helpers for screen size classes, dp-to-pixel conversion and orientation, for decoding resource
 * bitmaps at a target size, and for hue-shifting a bitmap between named colours. The static fields
 * are set from the size class when the class loads, and the static block then fixes isTallScreen
 * from the aspect ratio; hasNavBar, and through it subtractNavBarHeight and loadScaledBitmap,
 * depend on that value. Bitmap decoding runs decodeScaled → decodeSampled → calculateSampleSize: a
 * bounds-only pass, a subsampled decode, then an exact rescale. applyHueFilter turns two colour
 * names into a hue difference and repaints the bitmap through a HueFilter matrix.
 */
package com.soltenix.android.ballroll.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.billard.R;

public class ScreenUtils {

	public  static	final	int		woodColor 			= Color.rgb(117, 79, 30);

	/**
	 * Banner and container heights in dp: 90 and 110 on large or xlarge size classes, 50 and 60
	 * otherwise; callers convert them with dpToPx.
	 */
	public	static	double 			bannerHeightDp		= ScreenUtils.isLargeScreen() ? 90 : 50;
	public	static	double 			containerHeightDp	= ScreenUtils.isLargeScreen() ? 110 : 60;

	private static boolean isTallScreen 	= true;

	
	static {
		// A screen counts as tall when its long-to-short ratio exceeds 1.5 on large screens or 1.6
		// otherwise; e.g. 1920×1080 gives 1.78 and is tall on either, while 1280×800 gives 1.6 and
		// is not tall on a normal screen.
		isTallScreen = getAspectRatio() > (isLargeScreen() ? 1.5 : 1.6);
	}

	
	public static Bitmap loadScaledBitmap(int resId) {
		Point size		= getScreenSize();
		int  width		= size.x;
		int  height		= size.y;
		// Takes off the banner strip when hasNavBar holds; e.g. 1920 px at 480 dpi with 60 dp
		// becomes 1920 − 180 = 1740.
		height			= subtractNavBarHeight(height);
		// Swaps so the bitmap's long side follows the orientation in GameSettings.screenOrientation.
		if (isOrientationMismatch(width, height)) {
			int h		= width;
			width		= height;
			height		= h;
		}
		return decodeScaled(App.getContext().getResources(), resId, width, height);
	}


	/**
	 * Returns a bitmap of exactly reqWidth × reqHeight, or null when decoding yields nothing or
	 * anything is thrown, including running out of memory. The sampled bitmap is recycled only
	 * when createScaledBitmap returns a different object, since it can return its input when the
	 * size already matches.
	 */
	public static Bitmap decodeScaled(Resources res, int resId, int reqWidth, int reqHeight) {
		try {
			Bitmap bmp 		= decodeSampled(App.getContext().getResources(), resId, reqWidth, reqHeight);
			if (bmp != null) {
				Bitmap scaled	= Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight, true);
				if (!scaled.equals(bmp)) {
					bmp.recycle();
				}
				bmp				= scaled;
			}
			return bmp;
		} catch  (Throwable th) {
			return null;
		}
	}

	
	/**
	 * A true GameSettings.screenOrientation means landscape, as setOrientation shows; a mismatch
	 * is either a landscape setting with a taller-than-wide size or a portrait setting with a
	 * wider-than-tall one.
	 */
	private static boolean isOrientationMismatch(int width, int height) {
		return (GameSettings.screenOrientation && width < height) || (!GameSettings.screenOrientation && height < width);
	}

	
	/**
	 * Decodes twice: the first pass, with inJustDecodeBounds set, only fills outWidth and
	 * outHeight, which calculateSampleSize needs before the real decode.
	 */
	public static Bitmap decodeSampled(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds	= true;
		try {
			options.inInputShareable	= true;
			options.inPurgeable			= true;
		} catch (Throwable th) {
			Logger.errorWithThrowable("", "", th);
		}
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize	= calculateSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds	= false;
		
		return BitmapFactory.decodeResource(res, resId, options);
	}


	public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height		= options.outHeight;
		final int width			= options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			
			// Takes the smaller of the two whole-number ratios, so neither side drops below the
			// request; e.g. a 2048×1024 source for 1080×500 gives min(2, 1) = 1, meaning no
			// subsampling. BitmapFactory may round the value down further to a power of two.
			inSampleSize = Math.min(
					(int) Math.floor((float)height / (float)reqHeight),
					(int) Math.floor((float)width / (float)reqWidth)
					);
		}
		return inSampleSize;
	}


	public static Point getScreenSize() {
		Display display		= ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm	= new DisplayMetrics();
		display.getMetrics(dm);
		return new Point(dm.widthPixels, dm.heightPixels);
	}


	@SuppressLint("NewApi")
	public static void setOrientation(Activity activity){
		if (GameSettings.screenOrientation){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}


	/**
	 * An undefined size class counts as small; any failure reading the configuration gives false.
	 */
	public static	boolean isSmallScreen() {
		try {
			int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
	        return ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED ||
	        	   ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		} catch (Throwable th) {
			return false;
		}
	}

	
	public static	boolean isXLargeScreen() {
		try {
			int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
	        // Also accepts the raw size value 5, which getScreenSizeName labels xxlarge; a failure
	        // gives false.
	        return ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE || 
        			   ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == 5;
		} catch (Throwable th) {}
		return false;
	}
	

	public static	boolean isLargeScreen() {
		try {
			int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
	        return ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || 
	        	   ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
	        			   ((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == 5;
		} catch (Throwable th) {}
		return false;
	}
	

	/**
	 * Builds names such as "large_hor" or "normal_vert"; a failure before the suffix is added
	 * leaves "undefined" without one.
	 */
	public static String getScreenSizeName() {
		String result	= "undefined";
		try {
			int screenLayout = App.getContext().getResources().getConfiguration().screenLayout;
			if (((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				result = "small";
			} else if (((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				result = "normal";
			} else if (((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				result = "large";
			} else if (((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				result = "xlarge";
			} else if (((screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) == 5) {
				result = "xxlarge";
			} else {
				result = "undefined";
			}
			String orientation = GameSettings.screenOrientation ? "hor" : "vert";
			result += "_" + orientation;
		} catch (Throwable th) {}
		return result;
	}


	/**
	 * Truncates toward zero; e.g. 50 dp at 320 dpi is 320 / 160 × 50 = 100 px, and at 240 dpi it
	 * is 75 px.
	 */
	public static	int dpToPx(double dp, DisplayMetrics dm) {
		return (int)  (dm.densityDpi / 160.0 * dp);
	}
	
	
	public static	int dpToPx(double dp) {
		Context context 		= App.getContext();
		DisplayMetrics dm		= context.getResources().getDisplayMetrics();
		return dpToPx(dp, dm);
	}

	
	public static	double pxToDp(double px, DisplayMetrics dm) {
		return 160.0 / dm.densityDpi * px;
	}
	
	
	/**
	 * The ratio of the long side to the short side, so it is at least 1 however the device is
	 * held; 5/3 is returned when either side reads 0.
	 */
	public static double getAspectRatio() {
		Point size	= getScreenSize();
		double w	= Math.min(size.x, size.y);
		double h	= Math.max(size.x, size.y);
		double res	= 5.0 / 3.0;
		if (w != 0 && h != 0) {
			res				= h / w; 
		}
		return res;
	}

	
	public static int subtractNavBarHeight(int h) {
		return hasNavBar() ? (h - dpToPx(containerHeightDp)) : h;
	}
	
	
	public static boolean hasNavBar() {
		// True only in portrait (screenOrientation false), on a tall screen, and when
		// App.canShowBanner allows a banner.
		return App.canShowBanner() && !GameSettings.screenOrientation && isTallScreen;
	}

	
	/**
	 * Draws the bitmap onto itself through the filter, changing its pixels in place; a null or
	 * recycled bitmap is left alone, and errors are logged.
	 */
	public static void applyHueFilter(Bitmap bitmap, String fromColor, String toColor) {
		if (bitmap != null && !bitmap.isRecycled()) {
			try {
				ColorFilter colorFilter	= hueFilterFor(fromColor, toColor);
				Paint paint 		= new Paint();
				paint.setColorFilter(colorFilter);
				Canvas canvas		= new Canvas(bitmap);
				canvas.drawBitmap(bitmap, 0, 0, paint);
			} catch (Throwable th) {
				Logger.errorWithThrowable("", "", th);
			}
		}
	}

	
	private static ColorFilter hueFilterFor(String fromColor, String toColor) {
		int diff = hueDifference(fromColor, toColor);
		// A zero difference yields a null filter, so the redraw leaves the pixels as they were.
		return diff != 0 ? HueFilter.hueFilter(diff) : null;
	}

	
	/**
	 * Wraps the difference into −180…180; e.g. yellow at 36 to blue at 240 gives 204, and 204 −
	 * 360 = −156.
	 */
	private static int hueDifference(String source, String target) {
		int from	= hueForColor(source);
		int to		= hueForColor(target);
		int diff	= to - from;
		if (diff > 180){
			diff -= 360;
		}
		if (diff < -180){
			diff += 360;
		}
		return diff;
	}
	
	
	private static int hueForColor(String color) {
		// Null and unknown names fall back to the yellow hue: 29 when StartActivity.backgroundRes
		// is the wood drawable, 36 otherwise.
		int fallback	= StartActivity.backgroundRes == R.drawable.wood ? 29 : 36;
		if (color == null || color.equalsIgnoreCase("yellow")) {
			return fallback;
		} else if (color.equalsIgnoreCase("blue")) {
			return 240;
		} if (color.equalsIgnoreCase("green")) {
			return 90;
		} if (color.equalsIgnoreCase("red")) {
			return 0;
		} if (color.equalsIgnoreCase("magenta")) {
			return 300;
		} if (color.equalsIgnoreCase("cyan")) {
			return 180;
		}
		return fallback;
	}

}
