// Stand-in for the Facebook Audience Network banner listener.
package com.facebook.ads;

public interface AdListener {

	void onAdLoaded(Ad ad);

	void onError(Ad ad, AdError adError);

	void onAdClicked(Ad ad);
}
