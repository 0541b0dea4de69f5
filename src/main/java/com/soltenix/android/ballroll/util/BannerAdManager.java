/*
 * Shows one banner ad by trying AdMob ("M"), Facebook ("F") and MoPub ("P") views one at a time
 * until one loads, and draws a hue-tinted wood background behind the banner area. load copies
 * App.bannerStack, and tryNextNetwork takes codes from the front of that copy. Each network's
 * listener reports to onNetworkLoaded, which shows that view and hides the others, or to
 * onNetworkFailed, which moves on to the next code. The loading flag and the three loaded flags
 * decide whether load starts a new attempt or just reshows the view already loaded. attach is the
 * only place the three views are put into the container; load only records the container it later
 * shows and hides. The wood bitmap is static, so every manager shares it.
 */
package com.soltenix.android.ballroll.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.ColorBackgroundView;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.billard.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

public class BannerAdManager {
	
	public	boolean 			destroyed = false;
	
	private	ViewGroup 			container;
	private	BitmapDrawable		woodBackground;
	private	ColorBackgroundView	woodView;
	
	private AdView 				admobView;
	private MoPubView 			mopubView; 	
	private com.facebook.ads.AdView	facebookView;
	
	public static	String		adUnitId		= Levels.admobBannerId;
	/**
	 * Static, so one tinted wood bitmap is shared by every manager; refreshBitmap recycles and
	 * replaces it when the target size changes.
	 */
	public static	Bitmap		woodBitmap		= null;
	
	/**
	 * Set by onNetworkLoaded and cleared by hideNetwork, reset and the destroy helpers; if any of
	 * the three is true, load reshows the loaded view instead of requesting a new one.
	 */
	private			boolean 	admobLoaded		= false;
	private			boolean		facebookLoaded	= false;
	private			boolean		mopubLoaded		= false;
	
	private			Context 	context			= App.getContext();
	/**
	 * True while a request is outstanding; load will not start another while it is set.
	 */
	private 		boolean		loading			= false;
	/**
	 * When false, a late load callback shows its view but leaves the container hidden; hide clears
	 * it, and load and attach set it.
	 */
	private			boolean		visible			= false;

	/**
	 * Working copy of App.bannerStack, consumed from the front and refilled from App.bannerStack
	 * after every successful load.
	 */
	ArrayList<String>			mediationStack;
	private String				currentNetwork	= "";

	/**
	 * Pixel height of a 50 or 90 dp banner, e.g. 100 px at 320 dpi; fixMopubHeight compares
	 * against it.
	 */
	private int 				bannerHeight; 
	private	int 				woodResId		= R.drawable.wood_banner;
	private com.facebook.ads.AdSize	facebookAdSize	= ScreenUtils.isLargeScreen() ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize.BANNER_HEIGHT_50;

	
	
	public BannerAdManager() {

		DisplayMetrics dm = App.getContext().getResources().getDisplayMetrics();
		int h50 = ScreenUtils.dpToPx(50.0, dm);
		int h90 = ScreenUtils.dpToPx(90.0, dm);
		bannerHeight = ScreenUtils.isLargeScreen() ? h90 : h50;

		context	= App.getContext();
	}
	
	
	public void createViews() {
		createAdmobView();
		createMopubView();
		createFacebookView();
	}

	
	private boolean anyLoaded() {
		return admobLoaded || facebookLoaded || mopubLoaded;
	}
	
	
	/**
	 * Clears the per-load flags but neither visible nor the views, so views created earlier are
	 * reused by the next attempt.
	 */
	private void reset() {
		admobLoaded 		= false;
		facebookLoaded 		= false;
		mopubLoaded			= false;
		destroyed				= false;
		currentNetwork			= "";
		loading 				= false;
	}
	
	
	/**
	 * Reuses an existing view and keeps it hidden until its network reports a load; after destroy
	 * the field is null and a new view is built.
	 */
	private void createAdmobView() {
		if (admobView == null) {
			admobView 	= new AdView(context);
			admobView.setAdUnitId(adUnitId);
			admobView.setAdSize(AdSize.SMART_BANNER);
		}
		admobView.setVisibility(View.GONE);
	}

	
	private void createFacebookView() {
		if (facebookView == null) {
			facebookView = new com.facebook.ads.AdView(context, "YOUR_FACEBOOK_PLACEMENT_ID", facebookAdSize);
		}
		facebookView.setVisibility(View.GONE);
	}

	
	private void createMopubView() {
		if (mopubView == null) {
			mopubView = new MoPubView(context);
			mopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); 
		}
		mopubView.setVisibility(View.GONE);
	}

	
	private boolean canLoadNetwork() {
		return supportsApi14() && NetworkUtils.isNetworkAvailable();
	}

	
	private boolean isIdle() {
		return !loading && !anyLoaded();
	}

	
	/**
	 * Ready only when no request is running, nothing is loaded, the API level is 14 or higher, a
	 * network is available and App.isPackageMatch holds.
	 */
	public boolean canLoad() {
		return isIdle() && canLoadNetwork() && App.isPackageMatch();
	}
	
	
	/**
	 * When something is already loaded, the container argument is ignored and only the loaded view
	 * is unhidden. Otherwise, if canLoad holds, the per-load state is reset and the attempt
	 * starts; if it does not hold, nothing happens.
	 */
	public void load(ViewGroup container) {
		Logger.warning("BannerUtils", "load banner");
		
		if (anyLoaded()) {
			Logger.info("BannerUtils", "banner already loaded - just make it visible");
			showLoaded();
		} else {
			if (canLoad()) {
				try {
					this.container	= container;
					reset();
					loading			= true;
					visible			= true;
					// A copy, so removing tried entries never changes App.bannerStack.
					mediationStack	= new ArrayList<String>(App.bannerStack);
					tryNextNetwork();
				} catch (Throwable th) {
					Logger.errorWithThrowable("", "", th);
				}
			}
		}
	}
	

	/**
	 * Checks AdMob, then Facebook, then MoPub, and unhides only the first one marked loaded.
	 */
	private void showLoaded() {
		if (admobLoaded) {
			admobView.setVisibility(View.VISIBLE);
		} else if (facebookLoaded) {
			facebookView.setVisibility(View.VISIBLE);
		} else if (mopubLoaded) {
			mopubView.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Each existing view is moved into the container, and the container's layout height is set to
	 * bannerHeightDp converted to pixels.
	 */
	public void attach(ViewGroup container) {
		this.container	= container;
		if (this.container == null) {
			Logger.error("BannerUtils", "banner container not found");
		} else {
			attachView(admobView, this.container);
			attachView(mopubView, this.container);
			attachView(facebookView, this.container);
			
			this.container.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
			layoutParams.height = ScreenUtils.dpToPx(ScreenUtils.bannerHeightDp);
			bringContainerToFront();

			visible = true;
		}
	}

	
	/**
	 * Nothing is raised while StartActivity reports the cookie banner as shown; the parent is
	 * raised too, but only when its id is llt_banner_bg.
	 */
	private void bringContainerToFront() {
		if (!StartActivity.isCookieBannerShown()) {
			ViewGroup containerParent = (ViewGroup) container.getParent();  
			if (containerParent != null && containerParent.getId() == R.id.llt_banner_bg) {
				containerParent.bringToFront();
			}
			container.bringToFront();
		}
	}

	
	/**
	 * Skips a view already in this container; a view held by another parent is removed from it
	 * first, since Android will not add a view that still has a parent.
	 */
	private void attachView(View view, ViewGroup container) {
		if (view != null) {
			ViewGroup curParent = (ViewGroup) view.getParent();
			if (curParent != null) {
				if (curParent.equals(container)) {
					return;
				}
				curParent.removeView(view);
			}
			container.addView(view);
		}
	}

	
	/**
	 * Shows this network's view and hides the other two; the container is unhidden and raised only
	 * while visible is true. showFacebook and showMopub follow the same pattern.
	 */
	private void showAdmob() {
		admobView.setVisibility(View.VISIBLE);
		if (visible) {
			container.setVisibility(View.VISIBLE);
			bringContainerToFront();
		}
		if (facebookView != null) {
			facebookView.setVisibility(View.GONE);
		} 
		if (mopubView != null) {
			mopubView.setVisibility(View.GONE);
		} 
	}

	
	private void showFacebook() {
		facebookView.setVisibility(View.VISIBLE);
		if (visible) {
			container.setVisibility(View.VISIBLE);
			bringContainerToFront();
		}
		if (admobView != null) {
			admobView.setVisibility(View.GONE);
		}
		if (mopubView != null) {
			mopubView.setVisibility(View.GONE);
		} 
	}

	
	private void showMopub() {
		mopubView.setVisibility(View.VISIBLE);
		if (visible) {
			container.setVisibility(View.VISIBLE);
			bringContainerToFront();
		}
		fixMopubHeight();
		if (admobView != null) {
			admobView.setVisibility(View.GONE);
		}
		if (facebookView != null) {
			facebookView.setVisibility(View.GONE);
		} 
	}

	
	/**
	 * Raises the layout height to bannerHeight when it is below 90% of it; e.g. with bannerHeight
	 * 100 and WRAP_CONTENT (−2), the height becomes 100, while a height of 95 is left alone. A
	 * failure is only logged.
	 */
	private void fixMopubHeight() {
		try {
			ViewGroup.LayoutParams params = mopubView.getLayoutParams();  
			if (params != null  &&  params.height < bannerHeight * 0.9) {
				params.height = bannerHeight;  
				mopubView.setLayoutParams(params);
			}
		} catch (Throwable th) {
			Logger.error("BannerUtils", "can't set height");
		}
	}

	
	// Network codes: "M" = AdMob, "F" = Facebook, "P" = MoPub
	private void tryNextNetwork() {
		// Takes the front code, removes it and starts that network's load. A code whose API level
		// is too low, Facebook before App.adsReady, or an unknown code is skipped by recursing;
		// e.g. [F, M] with adsReady false skips F and loads M. An empty stack or a lost connection
		// ends the attempt with loading false and nothing shown.
		if (mediationStack != null  &&  !mediationStack.isEmpty()) {
			if (NetworkUtils.isNetworkAvailable()) {  
				
				currentNetwork = mediationStack.get(0);
				// Set again for each network, so a load() meanwhile does not start a second run.
				loading = true;
				Logger.verbose("BannerUtils", "trying banner: " + currentNetwork);
				// remove(Object) drops the first equal entry, which is the one just read from
				// index 0.
				mediationStack.remove(currentNetwork);
				
				if (currentNetwork.equals("M")  &&  supportsApi14()) {
					loadAdmob();
				} else if (currentNetwork.equals("F")  &&  supportsApi15()  &&  App.adsReady) {
					loadFacebook();
				} else if (currentNetwork.equals("P")  &&  supportsApi16()) {
					loadMopub();
				} else {
					tryNextNetwork();
				}
				
			} else {
				Logger.warning("BannerUtils", "cant load banner, mediation stack empty or offline");
				loading = false;
			}
		} else {
			Logger.warning("BannerUtils", "cant load banner, mediation stack empty or offline");
			loading = false;
		}
	}

	
	/**
	 * An unknown code returns before loading is cleared. On success, loading is cleared and the
	 * stack is refilled from App.bannerStack, so a later failure report walks the full list again.
	 */
	private void onNetworkLoaded(String network) {
		if (network.equals("M")) {
			admobLoaded = true;
			showAdmob();
		} else if (network.equals("F")) {
			facebookLoaded = true;
			showFacebook();
		} else if (network.equals("P")) {
			mopubLoaded = true;
			showMopub();
		} else {
			Logger.warning("BannerUtils", "unknown network onAdLoaded");
			return;
		}
		Logger.debug("BannerUtils", (network + " banner loaded"));
		Analytics.logBannerLoad(network);
		
		loading = false;
		mediationStack = new ArrayList<String>(App.bannerStack);
	}
	
	
	/**
	 * hideNetwork clears that network's flag and hides its view before the next code is tried;
	 * tryNextNetwork sets loading again if any codes remain.
	 */
	private void onNetworkFailed(String network) {
		Logger.debug("BannerUtils", (network + " banner failed"));
		loading = false;
		hideNetwork(network);
		tryNextNetwork();
	}
	

	private void hideNetwork(String network) {
		if (network.equals("M")) {
			admobLoaded = false;
			admobView.setVisibility(View.GONE);
		} else if (network.equals("F")) {
			facebookView.setVisibility(View.GONE);
			facebookLoaded = false;
		} else if (network.equals("P")) {
			mopubView.setVisibility(View.GONE);
			mopubLoaded = false;
		} else {
			Logger.warning("BannerUtils", "unknown network onLoadFail");
		}
	}
	
	
    /**
     * A throw during setup counts as this network failing, so the attempt moves on instead of
     * stopping with loading still set.
     */
    private void loadMopub() {
    	try {
    		createMopubView();
			
    		mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
    			
    			@Override
    			public void onBannerLoaded(MoPubView banner) {
    				onNetworkLoaded("P");
    			}
    			
    			@Override
    			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    				Logger.error("BannerUtils", "mopub banner failed: " + errorCode.toString());
    				onNetworkFailed("P");
    			}
    			
    			@Override
    			public void onBannerExpanded(MoPubView banner) {}
    			@Override
    			public void onBannerCollapsed(MoPubView banner) {}
    			@Override
    			public void onBannerClicked(MoPubView view) {}
    		});

    		mopubView.loadAd();
    		
    	} catch (Throwable th) {
    		Logger.errorWithThrowable("BannerUtils", "loadBannerMopub", th);
    		onNetworkFailed("P");
    	}
	}

    
    private void loadFacebook() {
    	try {
    		createFacebookView();
    		
    		facebookView.setAdListener(new com.facebook.ads.AdListener() {
    			@Override
    			public void onAdLoaded(Ad ad) {
    				// Only a load reported for the current view counts; the error callback below
    				// makes no such check.
    				if (ad == facebookView) {
    					onNetworkLoaded("F");
    				}
    			}
    			@Override
    			public void onError(Ad ad, AdError adError) {
    				Logger.warning("BannerUtils", "FB banner failed to load: " + (adError != null ? adError.getErrorMessage() : ""));
    				onNetworkFailed("F");
    			}
    			@Override
    			public void onAdClicked(Ad ad) {
    				// A click sets InterstitialAds.lastShownTime one minute (60,000 ms) ahead of
    				// now.
    				InterstitialAds.lastShownTime = System.currentTimeMillis() + 1000 * 60 * 1;
    			}
    		});
    		
    		InterstitialAds.registerFacebookTestDevices();
    		facebookView.loadAd();
    		
    	} catch (Throwable th) {
    		Logger.errorWithThrowable("BannerUtils", "loadBannerFb", th);
    		onNetworkFailed("F");
    	}
	}

    
    private void loadAdmob() {
    	try {
    		createAdmobView();
    		admobView.setAdListener(new AdListener() {
    			@Override
    			public void onAdLoaded() {
    				onNetworkLoaded("M");
    			}
    			@Override
    			public void onAdFailedToLoad(int errorCode) {
    				Logger.debug("BannerUtils", "admob banner failed to load: " + NetworkUtils.errorMessage(errorCode));
    				onNetworkFailed("M");
    			}
    			@Override
    			public void onAdClosed() {
    				// onAdClosed sets InterstitialAds.lastShownTime to the current time.
    				InterstitialAds.lastShownTime = System.currentTimeMillis();
    			}

    		});

    		admobView.loadAd(InterstitialAds.buildAdRequest());
    		
    	} catch (Throwable th) {
    		Logger.errorWithThrowable("BannerUtils", "loadBannerAdmob", th);
    		onNetworkFailed("M");
    	}
	}

    
    /**
     * Below API 14 nothing happens. Clearing visible keeps later load callbacks from unhiding the
     * container.
     */
    public void hide() {
    	if (supportsApi14()) {
    		visible = false;
    		if (container != null){
    			container.setVisibility(View.GONE);
    		}
    	}
    }

	
	/**
	 * Level gates used by tryNextNetwork: AdMob needs 14, Facebook 15 and MoPub 16.
	 */
	private boolean supportsApi14() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	
	private boolean supportsApi15() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	
	private boolean supportsApi16() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}


	/**
	 * Only the AdMob view receives resume and pause.
	 */
	public void resume() {
		if (admobView != null) {
			admobView.resume();
		}
	}

	
	public void pause() {
		if (admobView != null) {
			admobView.pause();
		}
	}

	
	/**
	 * Listeners are removed before each destroy, so late callbacks do not reach this manager. The
	 * destroyed views leave the container, and a later load creates new ones.
	 */
	public void destroy() {
		// Each helper clears its loaded flag even when its view is already null.
		destroyAdmob();
		destroyFacebook();
		destroyMopub();
		hide();	
		if (container != null) {
			// Removes every child, including the wood background view.
			container.removeAllViews();
		}
		// Nulled so the create helpers build fresh views on the next load.
		admobView = null;
		facebookView = null;
		mopubView = null;
		destroyed = true;
	}

	
	private void destroyAdmob() {
		if (admobView != null) {
			try {
				admobView.setAdListener(null);
				admobView.destroy(); 
			} catch (Throwable th) {
				Logger.errorWithThrowable("BannerUtils", "", th);
			}
		}
		admobLoaded = false;
	}
	
	
	private void destroyFacebook() {
		if (facebookView != null) {
			try {
				facebookView.setAdListener(null);
				facebookView.destroy();
			} catch (Throwable th) {
				Logger.errorWithThrowable("BannerUtils", "", th);
			}
		}
		facebookLoaded = false;
	}
	
	
	private void destroyMopub() {
		if (mopubView != null) {
			try {
				mopubView.setBannerAdListener(null);
				mopubView.destroy(); 
			} catch (Throwable th) {
				Logger.errorWithThrowable("BannerUtils", "", th);
			}
		}
		mopubLoaded = false;
	}


	/**
	 * Rebuilds when the wood drawable is not the container's background or the shared bitmap is
	 * missing or recycled. The container is made visible and sized to containerHeightDp in pixels,
	 * and the bitmap takes the screen width when the layout width is MATCH_PARENT.
	 */
	public void updateBackground(ViewGroup container) {
		if (container != null) {
			if (woodBackground == null  ||  !woodBackground.equals(container.getBackground())  ||  woodBitmap == null  ||  woodBitmap.isRecycled()) {
				if (!StartActivity.isCookieBannerShown()) {
					container.bringToFront();
				}
				container.setVisibility(View.VISIBLE);
				container.getLayoutParams().height = ScreenUtils.dpToPx(ScreenUtils.containerHeightDp);
				ViewGroup.LayoutParams lp = container.getLayoutParams();
				if (lp != null) {
					Point size	= ScreenUtils.getScreenSize();
					refreshBitmap(lp.width ==  ViewGroup.LayoutParams.MATCH_PARENT ? size.x : lp.width, lp.height);
					ensureWoodView(container);
				}
			}
		}
	}


	/**
	 * Reuses the first ColorBackgroundView child, so repeated calls never add a second one; when
	 * there is none, one is created and appended.
	 */
	private void ensureWoodView(ViewGroup container) {
		for (int i=0; i<container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view instanceof ColorBackgroundView) {
				woodView = (ColorBackgroundView) view;
				return;
			}
		}
		ColorBackgroundView view = new ColorBackgroundView(App.getContext());
		container.addView(view);
		woodView = view;
	}


	/**
	 * An existing bitmap is kept unless isSizeChanged reports a change; it is then recycled before
	 * the replacement is decoded.
	 */
	private void refreshBitmap(int width, int height) {
		if (woodBitmap != null && !woodBitmap.isRecycled()) {
			if (isSizeChanged(width, height)) {
				woodBitmap.recycle();
				woodBitmap = null;
				loadBitmap(width, height);
			}		
		} else {
			woodBitmap = null;
			loadBitmap(width, height);
		}
	}


	private void loadBitmap(int width, int height) {
		System.gc();
		woodResId			= R.drawable.wood_banner;
		woodBitmap 			= ScreenUtils.decodeScaled(App.getContext().getResources(), woodResId, width, height);
		// Decoded at exactly width × height, then hue-shifted in place from yellow to
		// GameSettings.woodBgColor.
		ScreenUtils.applyHueFilter(woodBitmap, "yellow", GameSettings.woodBgColor);
		System.gc();
	}


	/**
	 * Allows up to 3 px of difference on each side; e.g. a 1080×120 bitmap is kept for 1082×120
	 * but replaced for 1080×165.
	 */
	private boolean isSizeChanged(int width, int height) {
		int dx = Math.abs(width  - woodBitmap.getWidth());
		int dy = Math.abs(height - woodBitmap.getHeight());
		return dx > 3  || dy > 3;
	}
	
	
	public void refreshWoodView() {
		if (woodView != null)  {
			woodView.refresh();
		}
	}

}
