/*
 * Loads interstitials one network at a time from a queue of codes copied from
 * App.interstitialStack, and shows a loaded one on request, no sooner than a minimum interval
 * after the last one. setupInterstitial resets state and starts tryLoadNext on the UI thread. Each
 * load ends in onNetworkLoaded, which stops the walk, or in onNetworkFailed (listener error,
 * exception or 20 s timeout), which tears that network down and tries the next code. requestShow
 * runs tryShowFullscreen, which shows an available ad, polls briefly while loading continues, or
 * starts a new cycle. Closes and activity pauses go through handleAdClosed, which records the time
 * and preloads the next ad.
 */
package com.soltenix.android.ballroll.util;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;

/**
 * Loads interstitials from AdMob ("M"), Facebook ("F") and MoPub ("P") in turn
 * and shows the first one that has loaded.
 */
public class InterstitialAds {

    public static int levelFrequency = 2;
    public static int firstLevel = 4;
    public static int bannerLevelFrequency = 3;
    public static int bannerFirstLevel = 4;
    /**
     * Copied into admobUnitId only when an instance is constructed, so later changes here affect
     * only instances created afterwards.
     */
    public static String adUnitId = Levels.interstitialAdUnitId;
    /**
     * Static, so every instance shares it. It is set when any network reports its ad shown and
     * cleared in handleAdClosed, and it alone decides whether a close is handled as a real close.
     */
    public static boolean interstitialShowing = false; // showing within the current app

    /**
     * With the 150 ms limit in waitForAd this gives four polls (0, 40, 80 and 120 ms waited)
     * before the wait gives up at 160 ms.
     */
    private final long pollDelayMs = 40;
    /**
     * Reset to zero only by resetState, so waiting time adds up across show requests within one
     * load cycle.
     */
    private int waitedMs = 0;
    public boolean isPendingShow = false;

    /**
     * Codes still to try in this cycle, consumed from the front by tryLoadNext; null before the
     * first setup.
     */
    private ArrayList<String> networkQueue;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd admobInterstitial;
    public boolean showPending = false;

    private MoPubInterstitial mopubInterstitial;

    /**
     * Each flag is set by a network's load callback and cleared by its teardown, resetLoadedFlags
     * or resetState. Any of them being true makes isReadyToLoad false, which stops
     * setupInterstitial from starting a new cycle.
     */
    private boolean admobLoaded = false;
    private boolean facebookLoaded = false;
    private boolean mopubLoaded = false;
    /**
     * Cleared once tryLoadNext finds the queue empty or the device offline; false stops waitForAd
     * and its poll runnable.
     */
    private boolean hasNetworksLeft = true;

    /**
     * Codes that already reported failure in this cycle, used to ignore a second failure for the
     * same network, such as a timeout after a listener error; emptied by resetState.
     */
    private ArrayList<String> failedNetworks = new ArrayList<>();
    /**
     * Both handlers use the no-argument constructor, so they bind to the looper of the thread that
     * creates this object, which therefore needs one. retryHandler carries the waitForAd polls and
     * loadTimeoutHandler the 20 s load timeouts.
     */
    private Handler retryHandler = new Handler();
    private Handler loadTimeoutHandler = new Handler();

    /**
     * Set once any ad has been shown in this cycle; stops further waiting and polling until
     * resetState.
     */
    private boolean adDisplayed = false;
    private boolean isGameActivity = true;

    /**
     * True from the start of a cycle until a network loads or the queue runs out; while true,
     * setupInterstitial will not begin another cycle.
     */
    private boolean loadingInProgress = false;
    private String currentNetwork = "";
    private Activity mActivity;
    private String admobUnitId;
    private String facebookPlacementId;
    private String mopubAdUnitId;

    //------------constructor--------------------------------------------------------------------------------------

    public InterstitialAds(Activity activity, boolean isGame) {
        this.mActivity = activity;
        setTopActivity(activity, isGame);
        initAdUnitIds();
    }

    /**
     * Ad unit ids
     */
    private void initAdUnitIds() {
        admobUnitId = adUnitId;
        facebookPlacementId = "YOUR_FACEBOOK_PLACEMENT_ID";
        // The MoPub unit id follows the GameSettings.screenOrientation flag as it stands at
        // construction; it is not re-read later.
        if (GameSettings.screenOrientation) {
            mopubAdUnitId = "YOUR_MOPUB_AD_UNIT_ID_1";
        } else {
            mopubAdUnitId = "YOUR_MOPUB_AD_UNIT_ID_2";
        }
    }

    /**
     * set activity in focus and type.
     *
     * @param activity current/top activity
     * @param isGame   if in game or in transition
     */
    public void setTopActivity(Activity activity, boolean isGame) {
        Logger.verbose("AdUtils", "setTopActivity " + isGame);
        mActivity = activity;
        this.isGameActivity = isGame;
    }

    public boolean isAdsEnabled() {
        // Only the AdMob minimum API level and current connectivity gate ads as a whole here; the
        // per-network level checks happen again in tryLoadNext.
        return isAdmobSupported() && NetworkUtils.isNetworkAvailable();
    }

    public boolean isReadyToLoad() {
        // Guard for setupInterstitial: if a cycle is running or an ad is already loaded, nothing
        // new is loaded.
        return !loadingInProgress && !hasLoadedAd();
    }

    /**
     * Setup networks to show ads. Does not show.
     * Starts with the first network in the queue, if it fails - moves next
     *
     * @return false if the package check fails or ads are not enabled
     */
    public boolean setupInterstitial(Activity activity) {
        mActivity = activity;
        Logger.info("AdUtils", "setupInterstitial");
        // A package mismatch finishes the given activity and returns false without touching any ad
        // state.
        if (!App.isPackageMatch()) {
            Analytics.logClientError();
            mActivity.finish();
            return false;
        }
        // While loading runs or an ad is loaded, the call returns true without restarting. False
        // comes only from disabled ads or a failed package check.
        if (isReadyToLoad()) {
            if (isAdsEnabled()) {
                resetState();
                loadingInProgress = true;
                // The queue is a copy, so consuming it leaves App.interstitialStack intact for the
                // next cycle.
                networkQueue = new ArrayList<>(App.interstitialStack);
                loadNextOnUiThread();
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private void loadNextOnUiThread() {
        // runOnUiThread runs the step at once when already on the UI thread and posts it
        // otherwise, so loads always start on the UI thread whichever thread a callback or timeout
        // arrives on.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryLoadNext();
            }
        });
    }

    /**
     * @return any network has reported a loaded ad
     */
    public boolean hasLoadedAd() {
        return admobLoaded || facebookLoaded || mopubLoaded;
    }

    /**
     * Loads next available network in the list. If no more - exit. ( no networks to fill)
     */
    private void tryLoadNext() {
        // An empty queue or lost connectivity ends the cycle without an ad. hasNetworksLeft and
        // loadingInProgress both go false, so the next setupInterstitial can start over.
        if (networkQueue != null && !networkQueue.isEmpty() && NetworkUtils.isNetworkAvailable()) {
            currentNetwork = networkQueue.get(0);
            // Set again for each network, so a show request meanwhile waits for this load.
            loadingInProgress = true;
            Logger.verbose("AdUtils", "trying interst: " + currentNetwork);
            // remove(Object) drops the first matching entry, which is the head just read.
            networkQueue.remove(currentNetwork);

            // Scheduled before the load call, so a load that never answers still counts as a
            // failure after 20 s and the walk continues.
            scheduleLoadTimeout(currentNetwork);

            if (currentNetwork.equals("M") && isAdmobSupported()) {
                loadAdmob();
            } else if (currentNetwork.equals("F") && isFacebookSupported() && App.adsReady) {
                loadFacebook();
            } else if (currentNetwork.equals("P") && isMopubSupported()) {
                loadMopub();
            } else {
                // A code that is unknown, or whose API level or App.adsReady condition is not met,
                // is skipped: its timeout is cancelled and the next code is tried straight away.
                // For example, on API 15 with queue P, M, P is skipped because MoPub needs API 16,
                // and M is loaded.
                cancelLoadTimeout();
                loadNextOnUiThread();
            }

        } else {
            hasNetworksLeft = false;
            loadingInProgress = false;
        }
    }

    /**
     * Try to load ad, then fail, so next network gets loaded
     *
     * @param network name
     */
    private void scheduleLoadTimeout(final String network) {
        // The runnable captures the network code, so a late timeout reports the network it was
        // scheduled for; onNetworkFailed ignores it if that network has already failed.
        loadTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onNetworkFailed(network);
            }
        }, 20000);
        Logger.verbose("AdUtils", "scheduleLoadFail");
    }

    private void cancelLoadTimeout() {
        Logger.verbose("AdUtils", "cancelFail");
        // Drops every pending timeout on this handler, whichever network scheduled it.
        loadTimeoutHandler.removeCallbacksAndMessages(null); // remove timeout failure
    }

    /**
     * Marks the network loaded and ends the cycle: the rest of the queue is left untouched and no
     * further network is tried. An unknown code returns early, leaving loading and the timeout
     * running.
     */
    private void onNetworkLoaded(String network) {
        if (network.equals("M")) {
            admobLoaded = true;
        } else if (network.equals("F")) {
            facebookLoaded = true;
        } else if (network.equals("P")) {
            mopubLoaded = true;
        } else {
            Logger.warning("AdUtils", "unknown network onAdLoaded");
            return;
        }

        Logger.debug("AdUtils", network + " interst loaded");
        loadingInProgress = false;
        cancelLoadTimeout();
    }

    /**
     * Cancelling first keeps this network's timeout from firing later. The duplicate check then
     * turns a second report for the same network into a no-op, so the queue advances once per
     * network.
     */
    private void onNetworkFailed(String network) {
        cancelLoadTimeout();
        if (failedNetworks.contains(network)) {
            return;
        }
        failedNetworks.add(network);
        Logger.debug("AdUtils", network + " interst failed");
        loadingInProgress = false;
        // Teardown also clears the network's loaded flag, so a failed network is not picked by
        // showLoadedAd.
        cleanupNetwork(network);
        loadNextOnUiThread();
    }

    private void cleanupNetwork(String network) {
        if (network.equals("M")) {
            destroyAdmob();
        } else if (network.equals("F")) {
            destroyFacebook();
        } else if (network.equals("P")) {
            destroyMopub();
        } else {
            Logger.warning("AdUtils", "unknown network onLoadFail");
        }
    }

    private void destroyAdmob() {
        // Each teardown catches SDK exceptions, so the field and loaded flag are cleared
        // afterwards in every case.
        if (admobInterstitial != null) {
            try {
                // The AdMob object only has its listener removed, which stops its callbacks
                // reaching this class.
                admobInterstitial.setAdListener(null);
            } catch (Throwable e) {
                Logger.errorWithThrowable("AdUtils", "", e);
            }
        }
        admobInterstitial = null;
        admobLoaded = false;
    }

    private void destroyFacebook() {
        if (facebookInterstitial != null) {
            try {
                facebookInterstitial.destroy();
            } catch (Throwable e) {
                Logger.errorWithThrowable("AdUtils", "", e);
            }
        }
        facebookInterstitial = null;
        facebookLoaded = false;
    }

    private void destroyMopub() {
        if (mopubInterstitial != null) {
            try {
                mopubInterstitial.destroy();
            } catch (Throwable e) {
                Logger.errorWithThrowable("AdUtils", "", e);
            }
        }
        mopubInterstitial = null;
        mopubLoaded = false;
    }

    //--------loading ads--------------------------------------------------------------------------------------------

    private void loadAdmob() {
        try {
            // A fresh AdMob object is built for each attempt; its listener maps load, failure,
            // open and close to the shared handlers under code M.
            admobInterstitial = new InterstitialAd(App.getContext());
            admobInterstitial.setAdUnitId(admobUnitId);
            admobInterstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    onNetworkLoaded("M");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.debug("AdUtils", "Cant load admob interst: " + NetworkUtils.errorMessage(errorCode));
                    onNetworkFailed("M");
                }

                @Override
                public void onAdClosed() {
                    handleAdClosed();
                }

                @Override
                public void onAdOpened() {
                    onAdShown("M");
                }

            });
            requestAdmob();
        } catch (Throwable e) {
            Logger.errorWithThrowable("AdUtils", "", e);
            // Any exception while building or requesting counts as an immediate failure, moving
            // the walk to the next network.
            onNetworkFailed("M");
        }
    }

    private void requestAdmob() {
        AdRequest request = buildAdRequest();
        if (admobInterstitial != null) {
            admobInterstitial.loadAd(request);
        }
    }

    /**
     * Static and package-private; every request registers the same fixed list of test device ids
     * with the builder.
     */
    static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("F58F3F4AF4A886BEF36650CBDE41DAF5")
                .addTestDevice("A1E96920699A174B1F7C6FB6EFE76929")
                .addTestDevice("66802C8286F407E7FD7D935A32E110AA")
                .addTestDevice("BC5E4C7A449770BB636CA09B64CD5FB7")
                .addTestDevice("BD2FD5F07A952D3ACB793EA7ACA19860")
                .addTestDevice("7869154AA5A1544FE892562F0C7A6047")
                .addTestDevice("B402E70D6EA92B12D7AFD74FC1271D04")
                .addTestDevice("FB68B787D96379694264BE9A3286D3E4")
                .addTestDevice("34553FE63DD67AF68458578053240091")
                .addTestDevice("AE984DEA172F9E7008E4A3119043A055")
                .addTestDevice("8E46885C736BB02E701FAF29C9E182FA")
                .addTestDevice("0A490D1815F26ECAE71E4109997C12A0")
                .build();
    }

    private void loadFacebook() {
        try {
            // Any previous Facebook object is destroyed first, so only one instance exists at a
            // time.
            destroyFacebook();
            // Registers the fixed test device ids on the global AdSettings before each load.
            registerFacebookTestDevices();
            facebookInterstitial = new com.facebook.ads.InterstitialAd(App.getContext(), facebookPlacementId);

            // Set a listener to get notified on changes or when the user interact with the ad.
            facebookInterstitial.setAdListener(new FacebookAdListener());

            // Request an ad
            facebookInterstitial.loadAd();
        } catch (Throwable e) {
            Logger.errorWithThrowable("AdUtils", "Cant load fb interst: ", e);
            onNetworkFailed("F");
        }
    }

    static void registerFacebookTestDevices() {
        com.facebook.ads.AdSettings.addTestDevice("99a942da9fe10e5b18e7370196b68bfb");
        com.facebook.ads.AdSettings.addTestDevice("2a558fa9d259de8f72f55f352db8d075");
        com.facebook.ads.AdSettings.addTestDevice("1012a7b855c812bb3f0ae1073ad1ab2d");
        com.facebook.ads.AdSettings.addTestDevice("c79fa4b187d0760e13b3700572345dc0");
        com.facebook.ads.AdSettings.addTestDevice("7e1907048b8d3d8d39b51c999907a581");
        com.facebook.ads.AdSettings.addTestDevice("b4019091ca7c0b1f7a0aea4a3a0dd5e6");
        com.facebook.ads.AdSettings.addTestDevice("083d807aa3d0bdce6542dd97b2064454");
        com.facebook.ads.AdSettings.addTestDevice("ed5bfa12d38e88ec2446f17812920354");
        com.facebook.ads.AdSettings.addTestDevice("a127f648a4860150c323ba5b4b1f8b31");
    }

    private void loadMopub() {
        // Offline, this returns before loading but leaves the timeout from tryLoadNext in place,
        // so P is reported failed after 20 s and the walk continues.
        if (!NetworkUtils.isNetworkAvailable()) {
            return;
        }
        try {
            // As with Facebook, any previous MoPub object is destroyed before a new one is built.
            destroyMopub();
            mopubInterstitial = new MoPubInterstitial(App.getContext(), mopubAdUnitId);
            mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    onNetworkLoaded("P");
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Logger.verbose("AdUtils", "mopub interstitial failed to load: " + (errorCode != null ? errorCode.toString() : ""));
                    onNetworkFailed("P");
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    Logger.verbose("AdUtils", "mopub Interstitial shown.");
                    onAdShown("P");
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    Logger.verbose("AdUtils", "mopub Interstitial clicked.");
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    handleAdClosed();
                }
            });
            mopubInterstitial.load();
        } catch (Throwable e) {
            Logger.errorWithThrowable("", "error: ", e);
            onNetworkFailed("P");
        }
    }

    // ---------------------------INTERSTITIAL show methods------------------------------------------------

    public void requestShow(Activity activity) {
        // A null activity is ignored. Otherwise the activity becomes the current one and the show
        // attempt runs on its UI thread.
        if (activity != null) {
            showPending = true;
            mActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tryShowFullscreen();
                }
            });
        }
    }

    public boolean isAnyAdLoaded() {
        // MoPub is checked only by flag and instance. AdMob and Facebook also ask their SDK
        // whether the ad is still loaded, so an AdMob or Facebook ad the SDK no longer holds is
        // not counted.
        boolean isAdmobAvailable = (admobLoaded && admobInterstitial != null && admobInterstitial.isLoaded());
        boolean isFacebookAvailable = (facebookLoaded && facebookInterstitial != null && facebookInterstitial.isAdLoaded());
        boolean isMopubAvailable = (mopubLoaded && mopubInterstitial != null);
        return isAdmobAvailable || isFacebookAvailable || isMopubAvailable;
    }

    // show ad immediately if loaded, otherwise wait for a network to load one
    public static long lastShownTime = 0;
    public static long minIntervalMs = 25 * 1000;
    public static long minFullscreenIntervalMs = 30 * 1000;

    private void tryShowFullscreen() {
        Logger.warning("AdUtils", "tryShowAdFscr");

        if (!isAdmobSupported() || !NetworkUtils.isNetworkAvailable()) {
            return;
        }
        try {
            long elapsed;
            // The minimum gap is 30 s with a navigation bar and 25 s otherwise, counted from the
            // last show or close. For example, a request 28 s after the last close shows an ad
            // only without a navigation bar.
            long interval = ScreenUtils.hasNavBar() ? minFullscreenIntervalMs : minIntervalMs;
            elapsed = System.currentTimeMillis() - lastShownTime;
            if (elapsed < interval) {
                return;
            }

            boolean adAvailable = isAnyAdLoaded();
            Logger.debug("AdUtils", "adAvailable " + adAvailable + " mIsGameActivity " + isGameActivity);
            if (adAvailable) {
                showLoadedAd();
            } else {
                Logger.error("AdUtils", "none of ad networks can show interstitials");
                // Loaded flags are cleared so a later setupInterstitial is not blocked by flags
                // whose SDK ad is gone.
                resetLoadedFlags();
                // Three outcomes: wait while a cycle still runs with networks left and nothing
                // shown; start a new cycle when none is running; otherwise just clear
                // loadingInProgress.
                if (loadingInProgress && hasNetworksLeft && !adDisplayed) {
                    Logger.warning("AdUtils", "not all adNetworks failed to load yet. Need to wait longer");
                    waitForAd();
                } else if (!loadingInProgress) { // start over
                    setupInterstitial(mActivity);
                } else {
                    loadingInProgress = false;
                }
            }
        } catch (Throwable throwable) {
            Logger.errorWithThrowable("AdUtils", "error: ", throwable);
        }
    }

    private void showLoadedAd() {
        String network = "";
        try {
            long now = System.currentTimeMillis();
            boolean activityAlive = mActivity != null && !mActivity.isFinishing();
            // Availability is checked again, and the first available ad is shown in fixed order
            // AdMob, Facebook, MoPub, whatever the queue order. MoPub also needs a live,
            // non-finishing activity.
            boolean isAdmobAvailable = admobLoaded && admobInterstitial != null && admobInterstitial.isLoaded();
            boolean isFacebookAvailable = facebookLoaded && facebookInterstitial != null && facebookInterstitial.isAdLoaded();
            boolean isMopubAvailable = mopubLoaded && mopubInterstitial != null && activityAlive;

            if (isAdmobAvailable) {
                network = "M";
                admobInterstitial.show();
                // AdMob's show returns no result, so the time is recorded regardless; Facebook and
                // MoPub record it only when show returns true.
                lastShownTime = now;
            } else if (isFacebookAvailable) {
                network = "F";
                boolean shown = facebookInterstitial.show();
                if (shown) {
                    lastShownTime = now;
                } else {
                    onShowError("F");
                }
            } else if (isMopubAvailable) {
                network = "P";
                boolean shown = mopubInterstitial.show();
                if (shown) {
                    lastShownTime = now;
                } else {
                    onShowError("P");
                }
            } else {
                onShowError("");
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("AdUtils", "show int " + network, e);
            // network holds the code being shown when the exception occurred, or an empty string
            // if it came before one was chosen.
            onShowError(network);
        }
    }

    private void onShowError(String network) {
        Logger.warning("AdUtils", "show Ad error: " + network);
        // The ad that failed to show is dropped, so a new one is loaded.
        resetLoadedFlags();
        // Must follow resetLoadedFlags: with any loaded flag still set, setupInterstitial would
        // return true without starting a new cycle.
        setupInterstitial(mActivity);
    }

    /**
     * Polls until an ad has loaded or the wait times out; on timeout starts loading over.
     */
    private void waitForAd() {
        Logger.verbose("AdUtils", "msWaitedForAd: " + waitedMs);
        boolean activityAlive = mActivity != null && !mActivity.isFinishing();
        // Stops when an ad has been shown, no network is left to wait for, or the activity is gone
        // or finishing.
        if (adDisplayed || !hasNetworksLeft || !activityAlive) {
            return;
        }
        if (waitedMs < 150) {
            // Each poll re-enters requestShow through waitRunnable, which runs tryShowFullscreen
            // again and may show an ad that arrived meanwhile.
            retryHandler.postDelayed(waitRunnable, pollDelayMs);
            waitedMs += pollDelayMs;
        } else {
            Logger.warning("AdUtils", "timeout, couldnt show ads");
            // On timeout, pending polls are dropped and a new cycle is requested;
            // setupInterstitial starts one only if loading has stopped and no ad is loaded.
            retryHandler.removeCallbacksAndMessages(null);
            setupInterstitial(mActivity);
        }
    }

    private Runnable waitRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at run time because an ad may have been shown, or the queue used up,
            // during the 40 ms delay.
            if (!adDisplayed && hasNetworksLeft) {
                requestShow(mActivity);
            }
        }
    };

    // ---------------when ad is shown and closed callbacks---------------------------------------------------

    private void onAdShown(String network) {
        Logger.warning("AdUtils", "onInterstShown: " + network);
        // adDisplayed stops the wait loop for this cycle; interstitialShowing is what later lets
        // handleAdClosed treat a close as real.
        adDisplayed = true;
        interstitialShowing = true;
        // Pending polls and the load timeout are cancelled so neither can trigger another show or
        // failure while the ad is on screen.
        retryHandler.removeCallbacksAndMessages(null);
        cancelLoadTimeout();
        Analytics.logInterstitial(network, isGameActivity);
    }

    private void handleAdClosed() {
        // Acts only when an ad was marked showing; otherwise only the game view notification below
        // runs.
        if (interstitialShowing) {
            Logger.warning("AdUtils", "onInterstClosed ");
            // The interval in tryShowFullscreen is measured from this close time, replacing the
            // time recorded at show.
            lastShownTime = System.currentTimeMillis();
            interstitialShowing = false;

            // Flags are cleared before setupInterstitial so it is not blocked and preloads the
            // next ad.
            resetLoadedFlags();
            // If the stored activity is gone, the StartActivity instance is used instead; with no
            // live activity no preload starts.
            if (mActivity == null || mActivity.isFinishing()) {
                mActivity = StartActivity.getInstance();
            }
            if (mActivity != null && !mActivity.isFinishing()) {
                setupInterstitial(mActivity);
            }
        }

        // Runs on every call, including pauses where no ad was showing.
        notifyGameActivity();
    }

    /**
     * Notifies the game view after an interstitial was closed, if the game activity is on top.
     */
    private void notifyGameActivity() {
        if (mActivity != null && mActivity instanceof GameActivityBase
                && GameActivityBase.gameView != null) {
            GameActivityBase.gameView.showDialog();
        }
    }

    private void resetLoadedFlags() {
        admobLoaded = false;
        facebookLoaded = false;
        mopubLoaded = false;
        // The SDK objects are kept, but isAnyAdLoaded needs the flags, so no ad counts as
        // available until a new load sets one.
        showPending = false;
    }

    private void resetState() {
        Logger.verbose("AdUtils", "resetOnCreate");
        destroyAdmob();
        destroyMopub();
        destroyFacebook();
        resetLoadedFlags();
        waitedMs = 0;
        adDisplayed = false;
        hasNetworksLeft = true;
        // Empties the failed list so every network can be tried, and can fail, again in the new
        // cycle.
        failedNetworks.removeAll(failedNetworks);
        currentNetwork = "";
        loadingInProgress = false;
    }

    private boolean isAdmobSupported() {
        // API 14, 15 and 16 are the minimum levels for AdMob, Facebook and MoPub respectively; the
        // AdMob check also gates ads as a whole in isAdsEnabled and tryShowFullscreen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    private boolean isFacebookSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    private boolean isMopubSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    // -----------other methods---------------------------------------------------------------------------------

    public void cancelShowingAd() {
        Logger.debug("AdUtils", "cancelShowingAd");
        // Stops pending wait polls only; a load cycle already running continues and its ad stays
        // loaded.
        retryHandler.removeCallbacksAndMessages(null);
        showPending = false;
    }

    /**
     * Handles the interstitial as closed.
     *
     * @param activity current game/start activity
     */
    public void onActivityPaused(Activity activity) {
        // If an ad was marked showing, this records the close and preloads; in every case the game
        // view is notified.
        handleAdClosed();
    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityDestroyed(Activity activity) {
        Logger.verbose("AdUtils", "onDestroy: interstShowing " + interstitialShowing);
        // Only a finishing StartActivity tears down all ad objects; other activities, and destroys
        // where the activity is not finishing, leave state intact.
        if (!(activity instanceof StartActivity) || !activity.isFinishing()) {
            return;
        }
        resetState();
    }

    /// classes -------------facebook listener--------------------------------------------------------------
    private class FacebookAdListener implements com.facebook.ads.InterstitialAdListener {

        @Override
        public void onAdLoaded(Ad ad) {
            // Facebook callbacks route to the same shared handlers as the other networks, under
            // code F.
            onNetworkLoaded("F");
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError error) {
            Logger.warning("AdUtils", "FB interst failed to load: " + (error != null ? error.getErrorMessage() : ""));
            onNetworkFailed("F");
        }

        /**
         * Called when the interstitial is displayed.
         *
         * @param ad displayed ad
         */
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            onAdShown("F");
        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.info("AdUtils", "Interstitial clicked");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.info("AdUtils", "Interstitial Dismissed");
            // Destroyed before handleAdClosed, which clears the loaded flags and may start a new
            // cycle.
            destroyFacebook();
            handleAdClosed();
        }
    }

}
