// Stand-in for the MoPub interstitial: load reports "loaded", show reports shown then dismissed, on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface InterstitialAdListener {

		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded = false;
	public final String adUnitId;

	public MoPubInterstitial(Context context, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		// Always succeeds and never calls onInterstitialFailed, unlike MoPub, whose load can fail.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	/** A loaded ad is used up: it is shown and, with no screen to dismiss, dismissed again. */
	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		// Dismissal follows at once, unlike MoPub, where it waits for the user to close the ad.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialShown(MoPubInterstitial.this);
				}
				if (listener != null) {
					listener.onInterstitialDismissed(MoPubInterstitial.this);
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
