// Stand-in for the Facebook Audience Network banner sizes (c: phone banner, d: large-screen banner).
package com.facebook.ads;

public class AdSize {

	public static final AdSize c = new AdSize();
	public static final AdSize d = new AdSize();

	private AdSize() {
	}
}
