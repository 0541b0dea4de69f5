// Stand-in for the Facebook Audience Network interstitial: load reports "loaded", show reports displayed then dismissed, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded = false;
	public final String placementId;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded(InterstitialAd.this);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	/** A loaded ad is used up: it is displayed and, with no screen to dismiss, dismissed again. */
	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		// Both callbacks run in one posted task, unlike Audience Network, where dismissal waits
		// for the user to close the full-screen ad.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialDisplayed(InterstitialAd.this);
				}
				if (listener != null) {
					listener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
		loaded = false;
	}
}
