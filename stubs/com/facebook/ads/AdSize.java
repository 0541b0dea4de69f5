// Stand-in for the Facebook Audience Network banner sizes (50 dp for phones, 90 dp for large screens).
package com.facebook.ads;

public class AdSize {

	public static final AdSize BANNER_HEIGHT_50 = new AdSize();
	public static final AdSize BANNER_HEIGHT_90 = new AdSize();

	private AdSize() {
	}
}
