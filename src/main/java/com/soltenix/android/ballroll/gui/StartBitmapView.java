/*
 * Draws the static StartActivity.background bitmap at the top-left of a view owned by a
 * StartActivity; it draws nothing when that bitmap is null or recycled.
 */
package com.soltenix.android.ballroll.gui;

import android.graphics.Canvas;
import android.view.View;

import com.soltenix.android.ballroll.util.Logger;

public class StartBitmapView extends View {

	private StartActivity activity;

	public StartBitmapView(StartActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	public void refresh() {
		// No invalidate is issued once the activity is finishing, so no redraw is queued for a
		// closing screen.
		if(!activity.isFinishing())
			this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			drawStartBitmap(canvas);
		} catch(Throwable t) {
			Logger.errorWithThrowable("", "", t);
		}
	}

	public static void drawStartBitmap(Canvas canvas) {
		if(StartActivity.background != null && !StartActivity.background.isRecycled()) {
			canvas.drawBitmap(StartActivity.background, 0, 0, null);
        }
	}

}
