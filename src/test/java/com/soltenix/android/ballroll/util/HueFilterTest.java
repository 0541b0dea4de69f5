/*
 * Checks ScreenUtils.applyHueFilter on 4 by 4 bitmaps filled with one colour, reading back a
 * middle pixel. Native graphics mode is used so the bitmap pixels are really computed.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.billard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The wood colour setting: a hue shift of the background bitmap from one colour to another. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HueFilterTest
{
	@Test public void woodColourShiftsHueTheShortWayAndKeepsGrey()
	{
		StartActivity.backgroundRes = R.drawable.wood;
		// Wood brown rgb(200, 140, 70) has a hue of about 32 degrees, since 60 × 70 / 130 ≈ 32.
		// For blue it must land within 20 of 243, and pure red, at hue 0, within 20 of 240.
		float[] wood = shifted(Color.rgb(200, 140, 70), "yellow", "blue");
		assertEquals(243, wood[0], 20);
		assertEquals(240, shifted(Color.rgb(220, 40, 40), "red", "blue")[0], 20);
		// "normal" leaves the pixel as it was. Grey has no hue, so it stays within 3 of 128 on
		// each channel.
		assertEquals(Color.rgb(200, 140, 70), pixel(Color.rgb(200, 140, 70), "yellow", "normal"));
		int grey = pixel(Color.rgb(128, 128, 128), "yellow", "green");
		assertEquals(128, Color.red(grey), 3);
		assertEquals(128, Color.green(grey), 3);
		assertEquals(128, Color.blue(grey), 3);
	}

	private static float[] shifted(int colour, String from, String to)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(pixel(colour, from, to), hsv);
		return hsv;
	}

	private static int pixel(int colour, String from, String to)
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ScreenUtils.applyHueFilter(bitmap, from, to);
		return bitmap.getPixel(2, 2);
	}
}
