/*
 * Builds Android colour filters that rotate hue by an angle in degrees; hueFilter wraps a fresh
 * ColorMatrix that rotateHue has multiplied by the rotation matrix.
 */
package com.soltenix.android.ballroll.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class HueFilter {

    public static ColorFilter hueFilter(final float angleDeg)	{
		ColorMatrix colorMatrix = new ColorMatrix();
		rotateHue(colorMatrix, angleDeg);
		return new ColorMatrixColorFilter(colorMatrix);
	}

    
    public static void rotateHue(final ColorMatrix matrix, final float value) {
		// Angles beyond ±180 are clamped, not wrapped, so 270 becomes 180 (π radians, cos −1, sin
		// about 0).
		float radians	= clamp(value, 180f) / 180f * 3.14159265f;
		if (radians != 0) {

			float cosVal	= (float) Math.cos(radians);
			float sinVal	= (float) Math.sin(radians);
			// The weights total 1.0, so each row sums to 1 at any angle and greys with equal red,
			// green and blue stay unchanged.
			float lumR		= 0.213f;
			float lumG		= 0.715f;
			float lumB		= 0.072f;

			float[] mat = new float[] 
			{
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR),					lumG + cosVal * (-lumG) + sinVal * (-lumG),						lumB + cosVal * (-lumB) + sinVal * (1 - lumB),				0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f),					lumG + cosVal * (1 - lumG) + sinVal * (0.140f),					lumB + cosVal * (-lumB) + sinVal * (-0.283f),				0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),				lumG + cosVal * (-lumG) + sinVal * (lumG),						lumB + cosVal * (1 - lumB) + sinVal * (lumB),				0, 0,
				0, 																0, 																0, 															1, 0,
				0, 																0, 																0, 															0, 1
			};

			// postConcat applies the rotation after whatever the matrix already does.
			matrix.postConcat(new ColorMatrix(mat));
		}
	}

	
    protected static float clamp(final float value, final float limit) {
		return Math.min(limit, Math.max(-limit, value));
	}

}
