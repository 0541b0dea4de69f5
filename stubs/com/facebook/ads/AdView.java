// Stand-in for the Facebook Audience Network banner: a plain View whose loadAd() reports "loaded" on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	public final String placementId;
	public final AdSize adSize;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
		this.adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Loads the banner. */
	public void loadAd() {
		// Always succeeds and never calls onError, unlike Audience Network, whose network request
		// can fail.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdLoaded(AdView.this);
				}
			}
		});
	}

	/** Destroys the banner: no later callback arrives. */
	public void destroy() {
		listener = null;
	}
}
