// Stand-in for the MoPub banner: a plain View whose loadAd() reports "loaded" on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubView extends View {

	public interface BannerAdListener {

		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener;
	public String adUnitId;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		// Always succeeds and never calls onBannerFailed, unlike MoPub, whose request can fail.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBannerLoaded(MoPubView.this);
				}
			}
		});
	}

	/** Drops the listener so no late callback arrives. */
	public void destroy() {
		listener = null;
	}
}
