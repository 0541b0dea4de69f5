/*
 * Sets up process-wide state when the application starts and exposes it through static fields that
 * the rest of the game reads. onCreate opens three preference stores, works out whether this is a
 * first run and how old the install is, builds a device id and salt, starts analytics on a
 * background thread, and loads ad and game settings from cached preferences. When a network is
 * available, a low-priority thread downloads a line-based config, writes it into the preferences,
 * and onConfigStatus reloads the settings from them. A handler posts an interrupt to that thread
 * after 17 seconds unless it is cancelled first.
 */
package com.soltenix.android.ballroll.engine;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.gui.ListPreferenceMultiSelect;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.BannerAdManager;
import com.soltenix.android.ballroll.util.FileUtils;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.MusicPlayer;
import com.soltenix.android.ballroll.util.NetworkUtils;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.billard.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class App extends Application
{
	public static SharedPreferences defaultPrefs;
	public static SharedPreferences prefs, mazePrefs;
	public static String deviceId;
	public static char[] saltChars;
	public static byte[] saltBytes;
	private static Context appContext;
	private static Thread configThread;
	public static InterstitialAds adConfig;

	public static boolean hasLaunched = true;
	public static int adShowCount = 0;
	public static Tracker tracker = null;
	public static boolean soundEnabled = true;
	public static ArrayList<String> interstitialStack = new ArrayList<String>();
	public static ArrayList<String> bannerStack = new ArrayList<String>();
	public static boolean configApplied = false;
	public static boolean hasTiltSensor = false;
	public static boolean tiltControl = true;
	public static boolean swipeControl = false;
	public static int euPopupType = 0;
	public static int tiltInstructionMode = 3;
	public static int redBallInstructionMode = 3;
	public static boolean startHardLevels = true;
	public static boolean configFailed = false;
	public static boolean adsReady = true;

	/**
	 * Set only by checkFirstLaunch; checkInstall, initTiltPref, detectSensors and parseConfig all
	 * read it, so it must be settled before they run.
	 */
	private static boolean firstRun = false;
	/**
	 * True when the stored install version equals the current one or is 30 or higher; it gates
	 * both canShowBanner and the ANDROID_ID branch of fallbackSalt.
	 */
	private static boolean upgradedInstall = true;
	private static long installTimeMs = 0;
	private static boolean showBannerNewUser = true;
	private static boolean showBannerOldUser = false;
	private static boolean bannerAllowedByCpu = true;
	private static long bannerSinceInstallMs = 40000L;
	private static int minCpuForBanner = 2;
	private static final Object configLock = new Object();
	private static int cpuCount = 1;

	/**
	 * Created during static initialisation, so it is bound to the looper of the thread that first
	 * loads App; the config timeout runs there.
	 */
	private static Handler handler = new Handler();

	private static boolean isProductionPackage = true;
	private static final Object trackerLock = new Object();
	/**
	 * Latches: once isBannerDue finds the delay has passed, it stops reading the clock.
	 */
	private static boolean bannerDue = false;

	@Override public void onCreate()
	{
		// Runs before super.onCreate, so the AsyncTask class is loaded on the main thread before
		// anything else can touch it.
		checkAsyncTask();
		super.onCreate();
		
		Logger.info("App", "onCreate");

		appContext = getApplicationContext();

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		mazePrefs = getSharedPreferences("MazePrefs", MODE_PRIVATE);

		initMusicPlayer();
		Levels.init();

		cpuCount = FileUtils.getCpuCount();

		// Must come before checkInstall, because checkInstall branches on firstRun.
		checkFirstLaunch();
		checkInstall();

		// Comes after checkInstall, because fallbackSalt reads upgradedInstall when no salt has
		// been stored yet.
		loadDeviceId();

		// deviceId is already set at this point, so the analytics thread can tag the tracker with
		// it.
		setupAnalytics();
		checkPackage();
		detectSensors();
		// Cached or default values are applied first, so settings exist even if the download never
		// finishes.
		loadAdConfig();
		loadAllConfig();

		GameSettings.unlockOnSkips();
		GameSettings.unlockOnProgress();
		FileUtils.clearOldCache();

		if (NetworkUtils.isNetworkAvailable())
		{
			startConfigThread();
		}
		else
		{
			// The offline path still goes through onConfigStatus, so the config result is logged
			// exactly as in the other cases.
			onConfigStatus("cfg_offline");
		}
	}

	/**
	 * Can be called from the config thread or the main thread; configLock keeps a reload from
	 * overlapping another call.
	 */
	public static void onConfigStatus(String result)
	{
		synchronized (configLock)
		{
			Logger.info("App", "cfg " + result);
			
			if ("cfg_ok".equals(result))
			{
				loadAdConfig();
				if (!configFailed)
				{
					loadAllConfig();
				}
			}
			// Only the first call in a process logs the outcome; later calls may still reload
			// settings.
			if (!configApplied)
			{
				Analytics.logConfig(App.firstRun, result);
				configApplied = true;
			}
		}
	}

	private static void loadAllConfig()
	{
		loadInstructionPrefs();
		GameSettings.loadSettings();
		GameSettings.loadLevelDefaults();
		GameSettings.loadExLevels();
	}

	private static void updateBannerFlag()
	{
		bannerAllowedByCpu = (cpuCount >= minCpuForBanner);
	}

	/**
	 * Example: current code 42 and stored code 41 gives false, but the stored 41 is then tested
	 * against 30 and the result becomes true; stored 25 stays false.
	 */
	private void checkInstall()
	{
		int versionCode = Levels.getVersionCode();
		if (firstRun)
		{
			installTimeMs = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("instVersionCode", versionCode);
			editor.putLong("instTimeMs", installTimeMs);
			editor.commit();
			upgradedInstall = true;
		}
		else
		{
			// A missing key defaults to 0, so an install made before the key existed never matches
			// and counts as old.
			int installedVersionCode = prefs.getInt("instVersionCode", 0);
			// A missing time gives 0, which makes isBannerDue true at once.
			installTimeMs = prefs.getLong("instTimeMs", 0L);
			upgradedInstall = versionCode == installedVersionCode;
			versionCode = installedVersionCode;
		}
		// Installs made from version code 30 on always count as installed at the current version
		upgradedInstall = upgradedInstall || versionCode >= 30;
	}

	private void detectSensors()
	{
		SensorManager sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		// A missing accelerometer makes getDefaultSensor return null.
		hasTiltSensor = (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
		initTiltPref();
		if (firstRun && !hasTiltSensor)
		{
			Analytics.logAccelerometerMissing();
		}
	}

	/**
	 * On first run only, and only if no value exists, defaults the control choice to "0" when an
	 * accelerometer is present and to "1" otherwise.
	 */
	private void initTiltPref()
	{
		if (firstRun)
		{
			if (!defaultPrefs.contains("tilt_or_swipe"))
			{
				String value = String.valueOf(hasTiltSensor ? 0 : 1);
				SharedPreferences.Editor editor = defaultPrefs.edit();
				editor.putString("tilt_or_swipe", value);
				editor.commit();
			}
		}
	}

	@SuppressLint("NewApi") @SuppressWarnings("unused") private void checkAsyncTask()
	{
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch (Throwable ignored)
		{
		}
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				String empty = "";
				empty.isEmpty();
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	private void setupAnalytics()
	{
		// Any failure while starting analytics is logged and does not stop onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			try
			{
				tracker = null;
				startGaSetup();
			}
			catch (Throwable e)
			{
				Logger.errorWithThrowable("App", "", e);
			}
		}
	}

	/**
	 * The defaults apply until parseConfig has stored values on a first run.
	 */
	private static void loadInstructionPrefs()
	{
		euPopupType = prefs.getInt("keyEuPopupType", 1);
		tiltInstructionMode = prefs.getInt("keyShowInstrTiltPhone", 3);
		redBallInstructionMode = prefs.getInt("keyShowInstrRedBall", 3);
		startHardLevels = prefs.getBoolean("keyStartHardLevels", true);
	}

	/**
	 * Reads everything from preferences, so the same call serves startup with cached values and
	 * the reload after a download; adsReady becomes true either way.
	 */
	public static void loadAdConfig()
	{
		loadInterstitialStack();
		loadBannerStack();
		loadAdIds();
		loadAdTiming();
		adsReady = true;
	}

	private static void loadInterstitialStack()
	{
		// split takes a regex, so the pipe is escaped; "P|F|M" becomes the list P, F, M.
		String stringStack = prefs.getString("med_stack_interst", "P|F|M");
		String[] stack = stringStack.split("\\|");
		interstitialStack = new ArrayList<String>(Arrays.asList(stack));
	}

	private static void loadBannerStack()
	{
		String stringStack = prefs.getString("med_stack_banner", "M|F|P");
		String[] stack = stringStack.split("\\|");
		bannerStack = new ArrayList<String>(Arrays.asList(stack));

		// The current field values are the defaults, so a missing key keeps the initialiser value
		// or the value from the previous load.
		showBannerNewUser = prefs.getBoolean("sShowBannerNewUser", showBannerNewUser);
		showBannerOldUser = prefs.getBoolean("sShowBannerOldUser", showBannerOldUser);
		bannerSinceInstallMs = prefs.getLong("sBannerSinceInstall", bannerSinceInstallMs);
		minCpuForBanner = prefs.getInt("sMinCpuForBanner", minCpuForBanner);
		// Recomputed here because minCpuForBanner may just have changed.
		updateBannerFlag();
	}

	private static void loadAdIds()
	{
		try
		{
			// The stored value is decrypted and split on "QQQ": the first part becomes the
			// interstitial unit id and the second the banner unit id.
			String encryptedAmId = prefs.getString("M_adId",
					"Y62UkSMZMPDAk2YwT2lzbu10fGX3Flvru0tRPAkuiDlbcduu4BF28eEWRzTE0e6k+Wq8mq+3aJBOn6djHp9rcx6eZykb2W5v2grrJtuCIg0=");
			if (encryptedAmId != null && encryptedAmId.length() > 10)
			{
				String decryptedIds = RecordStore.decryptLegacy(encryptedAmId);
				String[] ids = decryptedIds.split("QQQ");
				InterstitialAds.adUnitId = ids[0];
				BannerAdManager.adUnitId = ids[1];
			}
			else
			{
				// Values of 10 characters or fewer use the ids from Levels.
				useDefaultAdIds();
			}
		}
		catch (Throwable e)
		{
			// Any failure, including a decrypted value with fewer than two parts, also falls back
			// to the Levels ids.
			useDefaultAdIds();
			Logger.errorWithThrowable("App", "", e);
		}
	}

	private static void useDefaultAdIds()
	{
		InterstitialAds.adUnitId = Levels.interstitialAdUnitId;
		BannerAdManager.adUnitId = Levels.admobBannerId;
		Logger.verbose("App", "setDefault AM");
	}

	private static void loadAdTiming()
	{
		// The defaults are 25000 and 30000 ms between interstitials, plus level counts of 2 and 4,
		// and 3 and 4.
		InterstitialAds.minIntervalMs = prefs.getLong("sMinWaitBetweenInterst", 25000L);
		InterstitialAds.minFullscreenIntervalMs = prefs.getLong("sMinWaitBetweenInterst_B", 30000L);
		InterstitialAds.levelFrequency = prefs.getInt("sShowInterstAfterLevelFreq", 2);
		InterstitialAds.firstLevel = prefs.getInt("sShowInterstAfterLevelN", 4);
		InterstitialAds.bannerLevelFrequency = prefs.getInt("sShowInterstAfterLevelFreq_B", 3);
		InterstitialAds.bannerFirstLevel = prefs.getInt("sShowInterstAfterLevelN_B", 4);
	}

	private void startConfigThread()
	{
		// The timeout is posted before the thread starts. Each exit path cancels it: fetchConfig
		// once the stream opens, and the offline and error branches directly.
		scheduleConfigTimeout();
		configThread = new Thread()
		{
			@Override public void run()
			{
				try
				{
					if (NetworkUtils.isNetworkAvailable())
					{
						fetchConfig();
						onConfigStatus("cfg_ok");
					}
					else
					{
						cancelConfigTimeout();
						onConfigStatus("cfg_offline");
					}
				}
				catch (Throwable e)
				{
					cancelConfigTimeout();
					Logger.errorWithThrowable("App", "cfg error", e);
					// Any exception from the fetch or the parse ends up here as "cfg_err".
					onConfigStatus("cfg_err");
				}
			}
		};
		configThread.setName("configTh");
		configThread.setPriority(Thread.MIN_PRIORITY);
		configThread.start();
	}

	private void scheduleConfigTimeout()
	{
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (configThread != null)
				{
					configThread.interrupt();
				}
			}
		}, 17000L);
	}

	public static void interruptConfig()
	{
		if (configThread != null)
		{
			configThread.interrupt();
		}
	}

	/**
	 * Automatic redirects are disabled both globally and on the connection, so followRedirects
	 * handles them and can pass cookies and a Referer along.
	 */
	private void fetchConfig() throws Throwable
	{
		HttpURLConnection.setFollowRedirects(false);
		URL url = new URL(Levels.configUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		connection.setAllowUserInteraction(false);
		connection.setDoOutput(false);
		connection.setInstanceFollowRedirects(false);
		connection = followRedirects(connection);
		InputStream configStream = connection.getInputStream();
		// The response has arrived by now, so the interrupt timer is dropped before parsing.
		cancelConfigTimeout();
		parseConfig(configStream);
	}

	private static void cancelConfigTimeout()
	{
		// Passing null removes every pending callback on the shared handler, not just the timeout
		// runnable.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * At most five responses are inspected. Example: five 302s in a row return the sixth
	 * connection without its status being checked. A status of -1, meaning no valid HTTP response,
	 * is treated like a redirect.
	 */
	private HttpURLConnection followRedirects(HttpURLConnection connIn) throws Throwable
	{
		HttpURLConnection conn = connIn;
		String referer = Levels.configUrl;
		int MAX_REDIRECTS = 5;
		int attempts = 0;
		boolean redirected;
		do
		{
			redirected = false;
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER
						|| status == -1)
				{
					redirected = true;
				}
			}
			if (redirected)
			{
				String newUrl = conn.getHeaderField("Location");
				String cookies = conn.getHeaderField("Set-Cookie");
				URL url = new URL(newUrl);
				conn = (HttpURLConnection) url.openConnection();
				// The Set-Cookie value from the redirect response is sent as the Cookie on the
				// next hop.
				conn.setRequestProperty("Cookie", cookies);
				conn.addRequestProperty("Referer", referer);
				referer = newUrl;
			}
			attempts++;
		}
		while (redirected && MAX_REDIRECTS > attempts);
		return conn;
	}

	private void parseConfig(InputStream stream) throws Throwable
	{
		String ballColors = "C";
		String interstitialStackRemote = null;
		String bannerStackRemote = null;
		String amIds = null;
		String minWaitLocalStr = null, minWaitFsStr = null;
		String adFrequencyStr = null, adFirstLevelStr = null,
				adFrequencyFsStr = null, adFirstLevelFsStr = null;
		String showBannerNewUserStr = null, showBannerOldUserStr = null;
		String bannerAfterInstallStr = null;
		String euPopupTypeStr = null;
		String startHardLevelsStr = null;
		String colorsEasy = null;
		String colorsHard = null;
		String exEasy = null;
		String exHard = null;
		String exMaze = null;
		String firstRedBallEasy = null;
		String firstRedBallHard = null;
		String musicTrack = null;
		String minCpu = null;

		// The config holds one setting per line, in fixed order
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		// A missing line reads as null and makes a later contains or valueOf throw. The first
		// batch of preference writes is committed only after all of its numbers parse, so such a
		// failure leaves those preferences unchanged.
		interstitialStackRemote = reader.readLine();
		bannerStackRemote = reader.readLine();
		amIds = reader.readLine();
		minWaitLocalStr = reader.readLine();
		minWaitFsStr = reader.readLine();
		adFrequencyStr = reader.readLine();
		adFirstLevelStr = reader.readLine();
		adFrequencyFsStr = reader.readLine();
		adFirstLevelFsStr = reader.readLine();
		showBannerNewUserStr = reader.readLine();
		showBannerOldUserStr = reader.readLine();
		bannerAfterInstallStr = reader.readLine();
		minCpu = reader.readLine();
		colorsEasy = reader.readLine();
		colorsHard = reader.readLine();
		euPopupTypeStr = reader.readLine();
		startHardLevelsStr = reader.readLine();
		exEasy = reader.readLine();
		exHard = reader.readLine();
		exMaze = reader.readLine();
		firstRedBallEasy = reader.readLine();
		firstRedBallHard = reader.readLine();
		musicTrack = reader.readLine();
		reader.close();

		// The colour value is kept only when it consists solely of entries of
		// ListPreferenceMultiSelect.allValues and pipes; otherwise "alternate" is stored.
		if (!isBlankAfterStrip(ballColors))
		{
			ballColors = "alternate";
		}
		// These evaluate to false and true respectively, whatever was downloaded.
		boolean varyBallSize = "0".contains("1");
		boolean playAnimations = "1".contains("1");
		// A stack with none of M, F or P, such as "X|Y", is replaced by the default order.
		if (!interstitialStackRemote.contains("M") && !interstitialStackRemote.contains("F") && !interstitialStackRemote
				.contains("P"))
		{
			interstitialStackRemote = "P|F|M";
		}
		if (!bannerStackRemote.contains("M") && !bannerStackRemote.contains("F") && !bannerStackRemote.contains("P"))
		{
			bannerStackRemote = "M|F|P";
		}

		long minWaitLocal = Long.valueOf(minWaitLocalStr);
		long minWaitFs = Long.valueOf(minWaitFsStr);
		int adFrequency = Integer.valueOf(adFrequencyStr);
		int adFirstLevel = Integer.valueOf(adFirstLevelStr);
		int adFrequencyFs = Integer.valueOf(adFrequencyFsStr);
		int adFirstLevelFs = Integer.valueOf(adFirstLevelFsStr);
		euPopupType = Integer.valueOf(euPopupTypeStr);
		// Both instruction modes are set to 3 regardless of the config.
		tiltInstructionMode = Integer.valueOf("3");
		redBallInstructionMode = Integer.valueOf("3");
		startHardLevels = startHardLevelsStr.contains("1");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("med_stack_interst", interstitialStackRemote);
		editor.putString("med_stack_banner", bannerStackRemote);
		editor.putString("M_adId", amIds);
		editor.putLong("sMinWaitBetweenInterst", minWaitLocal);
		editor.putLong("sMinWaitBetweenInterst_B", minWaitFs);
		editor.putInt("sShowInterstAfterLevelFreq", adFrequency);
		editor.putInt("sShowInterstAfterLevelN", adFirstLevel);
		editor.putInt("sShowInterstAfterLevelFreq_B", adFrequencyFs);
		editor.putInt("sShowInterstAfterLevelN_B", adFirstLevelFs);
		editor.putInt("keyEuPopupType", euPopupType);

		// "1" gives true and any other integer gives false; non-numeric text throws.
		showBannerNewUser = Integer.valueOf(showBannerNewUserStr) == 1 ? true : false;
		editor.putBoolean("sShowBannerNewUser", showBannerNewUser);
		showBannerOldUser = Integer.valueOf(showBannerOldUserStr) == 1 ? true : false;
		editor.putBoolean("sShowBannerOldUser", showBannerOldUser);
		bannerSinceInstallMs = Long.valueOf(bannerAfterInstallStr);
		editor.putLong("sBannerSinceInstall", bannerSinceInstallMs);
		minCpuForBanner = Integer.valueOf(minCpu);
		editor.putInt("sMinCpuForBanner", minCpuForBanner);

		// Written only on first run, so existing users keep their stored choices, although the
		// fields above already hold the new values for this session.
		if (firstRun)
		{
			editor.putInt("keyShowInstrTiltPhone", tiltInstructionMode);
			editor.putInt("keyShowInstrRedBall", redBallInstructionMode);
			editor.putBoolean("keyStartHardLevels", startHardLevels);
		}
		editor.commit();

		editor = defaultPrefs.edit();
		// User-choice keys are written only on first run and only while no user_set_ marker
		// exists. The colour keys below are written whenever they are absent, even on later runs.
		if (firstRun && !defaultPrefs.contains("user_set_ball_colors"))
		{
			editor.putString("ball_colors", ballColors);
		}
		if (firstRun && !defaultPrefs.contains("user_set_vary_ball_size"))
		{
			editor.putBoolean("vary_ball_size", varyBallSize);
		}
		if (firstRun && !defaultPrefs.contains("user_set_play_animations"))
		{
			editor.putBoolean("play_animations", playAnimations);
		}
		if (!defaultPrefs.contains("keyColorsEasy"))
		{
			editor.putString("keyColorsEasy", colorsEasy);
		}
		if (!defaultPrefs.contains("keyColorsHard"))
		{
			editor.putString("keyColorsHard", colorsHard);
		}
		if (firstRun && !defaultPrefs.contains("keyExLevelsEasy"))
		{
			editor.putString("keyExLevelsEasy", exEasy);
		}
		if (firstRun && !defaultPrefs.contains("keyExLevelsHard"))
		{
			editor.putString("keyExLevelsHard", exHard);
		}
		if (firstRun && !defaultPrefs.contains("keyExLevelsMaze"))
		{
			editor.putString("keyExLevelsMaze", exMaze);
		}
		if (firstRun && !defaultPrefs.contains("keyFirstLevelRedBallEasy"))
		{
			editor.putInt("keyFirstLevelRedBallEasy", Integer.valueOf(firstRedBallEasy));
		}
		if (firstRun && !defaultPrefs.contains("keyFirstLevelRedBallHard"))
		{
			editor.putInt("keyFirstLevelRedBallHard", Integer.valueOf(firstRedBallHard));
		}
		if (firstRun && !defaultPrefs.contains("user_set_music_track"))
		{
			editor.putString("music_track", musicTrack);
		}
		editor.commit();
	}

	/**
	 * Removes every known value and every pipe, then tests for emptiness. Example: if allValues
	 * held "a" and "b", "a|b" strips to "" and gives true, while "a|z" leaves "z" and gives false.
	 */
	private boolean isBlankAfterStrip(String str)
	{
		for (int i = 0; i < ListPreferenceMultiSelect.allValues.length; i++)
		{
			str = str.replace(ListPreferenceMultiSelect.allValues[i], "");
		}
		str = str.replace("|", "");
		return str.length() == 0;
	}

	private void checkPackage()
	{
		String prodPackage = Levels.productionPackage;
		String installingPackage = App.getContext().getPackageName();
		// The comparison ignores case.
		isProductionPackage = prodPackage.equalsIgnoreCase(installingPackage);
	}

	public static boolean isPackageMatch()
	{
		return isProductionPackage;
	}

	/**
	 * The id is generated once and persisted; the salt is rebuilt from it on every launch.
	 */
	private void loadDeviceId()
	{
		deviceId = readDeviceId();
		if (deviceId == null)
		{
			deviceId = generateDeviceId();
			saveDeviceId();
		}
		initSalt(deviceId);
	}

	private static String readDeviceId()
	{
		return prefs.getString("pseudo_device_id", null);
	}

	private String generateDeviceId()
	{
		// The time goes through a double, so it prints in exponent form such as 1.234567890123E12,
		// followed by an underscore and a number from 0 to 99999.
		double time = System.currentTimeMillis();
		double rand = Math.random();
		int four = (int) (rand * Math.pow(10, 5));
		return time + "_" + four;
	}

	private static void saveDeviceId()
	{
		try
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pseudo_device_id", deviceId);
			editor.commit();
		}
		catch (Throwable e)
		{
			Logger.error("App", "" + e);
		}
	}

	private void initSalt(String deviceId)
	{
		// For an id X, the salt characters are X, then ".:.", then X.
		String salt = new StringBuilder(String.valueOf(deviceId)).append(".:.").append(deviceId).toString();
		saltChars = salt.toCharArray();
		initSaltBytes(deviceId);
	}

	private void initSaltBytes(String deviceId)
	{
		// saltBytes come from the stored salt_id rather than from the id directly, so they stay
		// fixed once saved.
		String saltPrefV2 = readSalt();
		try
		{
			saltBytes = saltPrefV2.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			saltBytes = saltPrefV2.getBytes();
		}
	}

	private String readSalt()
	{
		String salt = prefs.getString("salt_id", null);
		if (salt == null)
		{
			salt = fallbackSalt();
			savePref("salt_id", salt);
		}
		return salt;
	}

	private String fallbackSalt()
	{
		String salt = null;
		// Only installs not counted as upgradedInstall use ANDROID_ID. A null value, or one
		// shorter than two characters, falls back to ".:." plus the device id.
		if (!upgradedInstall)
		{
			salt = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (salt == null || salt.length() < 2)
		{
			salt = ".:." + deviceId;
		}
		return salt;
	}

	private void savePref(String key, String value)
	{
		try
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
		catch (Throwable e)
		{
			Logger.error("App", "" + e);
		}
	}

	public static Context getContext()
	{
		return appContext;
	}

	private Runnable setupGaRunnable = new Runnable()
	{
		public void run()
		{
			// The check runs under trackerLock, so overlapping starts build only one tracker.
			synchronized (trackerLock)
			{
				if (tracker == null)
				{
					try
					{
						setupGa();
					}
					catch (Throwable e)
					{
						Logger.errorWithThrowable("App", "", e);
					}
				}
			}
		}
	};

	private void startGaSetup()
	{
		if (tracker == null)
		{
			Thread analyticsThread = new Thread(setupGaRunnable);
			analyticsThread.setName("setupGA");
			analyticsThread.setPriority(Thread.MIN_PRIORITY);
			analyticsThread.start();
		}
	}

	private void setupGa()
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.enableAutoActivityReports(this);
		// Hits are dispatched locally every 120 seconds.
		analytics.setLocalDispatchPeriod(120);
		analytics.setDryRun(false);
		Tracker thisTracker = analytics.newTracker(R.xml.track);
		thisTracker.set("&uid", deviceId);
		thisTracker.enableExceptionReporting(true);
		thisTracker.enableAdvertisingIdCollection(true);
		App.tracker = thisTracker;
	}

	/**
	 * The launch flag means not first run. Without it, any level time or more than three keys in
	 * prefs marks an existing user whose data is older than the flag, and the flag is written now.
	 * A failure is treated as not first run.
	 */
	private static void checkFirstLaunch()
	{
		boolean noTimes = false;
		try
		{
			hasLaunched = prefs.contains("flag_has_app_launched");
			if (hasLaunched)
			{
				firstRun = false;
				return;
			}
			boolean hasNormal = prefs.contains("level_1_time_normal");
			boolean hasHard = !hasNormal ? prefs.contains("level_1_time_hard") : false;
			boolean hasMaze = !hasHard ? prefs.contains("level_1_time_maze") : false;
			boolean notSmall = !hasMaze ? (prefs.getAll().keySet().size() > 3 ? true : false) : false;
			if (hasNormal || hasHard || hasMaze || notSmall)
			{
				noTimes = true;
			}
			if (!hasLaunched && noTimes)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("flag_has_app_launched", true);
				editor.commit();
				hasLaunched = true;
			}
		}
		catch (Throwable e)
		{
			hasLaunched = true;
			Logger.error("App", "" + e);
		}
		firstRun = !hasLaunched;
	}

	/**
	 * For a real first run the flag is written only here. firstRun itself stays true for the rest
	 * of the process.
	 */
	public static void markLaunched()
	{
		if (!hasLaunched)
		{
			hasLaunched = true;
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("flag_has_app_launched", true);
				editor.commit();
			}
			catch (Throwable e)
			{
				Logger.error("App", "" + e);
			}
		}
	}

	private void initMusicPlayer()
	{
		MusicPlayer.init();
	}

	public static InterstitialAds getAdConfig()
	{
		return adConfig;
	}

	public static void setAdConfig(InterstitialAds newAdConfig)
	{
		App.adConfig = newAdConfig;
	}

	public static boolean isTrackerReady()
	{
		return tracker != null;
	}

	/**
	 * && binds tighter than ||. Example: enough CPUs, showBannerNewUser true, upgradedInstall
	 * false and showBannerOldUser false gives false.
	 */
	public static boolean canShowBanner()
	{
		return bannerAllowedByCpu
				&& (showBannerNewUser && upgradedInstall || showBannerOldUser);
	}

	/**
	 * Example: installed 30 s ago with the default 40000 ms gives false, and the clock is checked
	 * again on the next call. An installTimeMs of 0 makes it true at once.
	 */
	public static boolean isBannerDue()
	{
		if (!bannerDue)
		{
			long now = System.currentTimeMillis();
			bannerDue = now - installTimeMs > bannerSinceInstallMs ? true : false;
		}
		return bannerDue;
	}
}
