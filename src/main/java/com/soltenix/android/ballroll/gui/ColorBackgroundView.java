/*
 * A plain view that paints the shared wood bitmap held by BannerAdManager, or a flat ScreenUtils
 * wood color when that bitmap is missing or recycled; refresh only schedules a redraw.
 */
package com.soltenix.android.ballroll.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soltenix.android.ballroll.util.BannerAdManager;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.ScreenUtils;

public class ColorBackgroundView extends View {

	public ColorBackgroundView(Context context) {
		super(context);
	}

	public void refresh() {
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			drawBackground(canvas);
		} catch(Throwable t) {
			Logger.errorWithThrowable("", "", t);
		}
	}

	public static void drawBackground(Canvas canvas) {
        // draw wood background
		Bitmap bmp = BannerAdManager.woodBitmap;
		// The recycled check matters because drawing a recycled bitmap throws; the bitmap is drawn
		// unscaled from the top-left corner.
		if(bmp != null && !bmp.isRecycled()) {
			canvas.drawBitmap(bmp, 0, 0, null);
        } else {
        	// last resort
        	canvas.drawColor(ScreenUtils.woodColor);
        }
	}

}
