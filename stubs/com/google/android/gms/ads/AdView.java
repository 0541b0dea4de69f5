// Stand-in for the AdMob banner: a plain View that reports "loaded" on the main thread for each load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	public String adUnitId;
	public AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Ignores the request and always succeeds, unlike AdMob, which can report
		// onAdFailedToLoad.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	/** Drops the listener so no late callback arrives. */
	public void destroy() {
		listener = null;
	}
}
