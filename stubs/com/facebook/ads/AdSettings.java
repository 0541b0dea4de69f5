// Stand-in for the Facebook Audience Network settings: the stand-in ads need no test devices.
package com.facebook.ads;

public class AdSettings {

	/**
	 * Ignores the hash, unlike Audience Network, which registers that device to be served test
	 * ads.
	 */
	public static void addTestDevice(String deviceHash) {
	}
}
