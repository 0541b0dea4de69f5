// Stand-in for the AdMob interstitial: load reports "loaded", show reports opened then closed, on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded = false;
	public String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** A loaded ad is used up: it opens and, with no screen to dismiss, closes again. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		// onAdClosed follows at once, unlike AdMob, where it waits until the user closes the ad.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdOpened();
				}
				if (listener != null) {
					listener.onAdClosed();
				}
			}
		});
	}
}
