/*
 * Plays short game sounds through one shared SoundPool held in static fields. loadAsync builds the
 * pool and loads ten clips on a low-priority thread, and releaseAsync frees them on another
 * thread. Both run under one lock, so a release can't interleave with a load. playSound does
 * nothing until loadSounds has set audioManager; it scales volume from the music stream and
 * throttles rapid repeats of the ball clip and of the track clips.
 */
package com.soltenix.android.ballroll.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.billard.R;

import java.util.HashMap;

@SuppressLint("UseSparseArrays") public class SoundUtils
{
	private static long lastBallinMs, lastLevelSoundMs;

	private static final String LOG_TAG = "SoundUtils";
	private static SoundPool soundPool;
	/**
	 * Maps game sound ids to SoundPool ids: 0 to 3 for effects and 5 to 10 for tracks.
	 */
	private static HashMap<Integer, Integer> soundIds;
	private static AudioManager audioManager;
	private static boolean enabled = true;

	private static Runnable loadTask = new Runnable()
	{
		public void run()
		{
			try
			{
				synchronized (lock)
				{
					loadSounds();
				}
			}
			catch (Throwable e)
			{
				Logger.errorWithThrowable(LOG_TAG, "", e);
			}
		}
	};

	public static void loadAsync()
	{
		try
		{
			Thread thread = new Thread(loadTask);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		catch (Throwable e)
		{
			Logger.errorWithThrowable(LOG_TAG, "", e);
		}
	}

	private static void loadSounds()
	{
		Context context = App.getContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (soundPool == null)
		{
			// The pool allows five simultaneous streams.
			soundPool = createSoundPool(5, AudioManager.STREAM_MUSIC, 100);
		}

		if (soundIds == null)
		{
			soundIds = new HashMap<Integer, Integer>();
		}

		soundIds.put(0, soundPool.load(context, R.raw.ballin, 1));
		soundIds.put(1, soundPool.load(context, R.raw.coins, 1));
		soundIds.put(2, soundPool.load(context, R.raw.levelcomplete, 2));
		soundIds.put(3, soundPool.load(context, R.raw.applause, 4));

		soundIds.put(5, soundPool.load(context, R.raw.m1, 3));
		soundIds.put(6, soundPool.load(context, R.raw.m2, 3));
		soundIds.put(7, soundPool.load(context, R.raw.m3, 3));
		soundIds.put(8, soundPool.load(context, R.raw.m4, 3));
		soundIds.put(9, soundPool.load(context, R.raw.m5, 3));
		soundIds.put(10, soundPool.load(context, R.raw.m6, 3));
	}

	/**
	 * Builds the pool with game audio attributes on Lollipop and later. If that throws, or on
	 * older devices, it uses the legacy constructor. It sets the static field and returns it, so
	 * the caller assigns the same object.
	 */
	@SuppressLint("NewApi") private static SoundPool createSoundPool(int maxStreams, int streamType, int srcQuality)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			try
			{
				AudioAttributes attrs = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setLegacyStreamType(streamType)
						.build();
				soundPool = new SoundPool.Builder()
						.setMaxStreams(maxStreams)
						.setAudioAttributes(attrs)
						.build();
			}
			catch (Throwable e)
			{
				Logger.errorWithThrowable(LOG_TAG, "", e);
				createLegacySoundPool(maxStreams, streamType, srcQuality);
			}
		}
		else
		{
			createLegacySoundPool(maxStreams, streamType, srcQuality);
		}
		return soundPool;
	}

	@SuppressWarnings("deprecation")
	private static void createLegacySoundPool(int maxStreams, int streamType, int srcQuality)
	{
		soundPool = new SoundPool(maxStreams, streamType, srcQuality);
	}

	private static Object lock = new Object();

	private static Runnable releaseTask = new Runnable()
	{
		public void run()
		{
			try
			{
				synchronized (lock)
				{
					releaseSounds();
				}
			}
			catch (Throwable e)
			{
				Logger.errorWithThrowable(LOG_TAG, "", e);
			}
		}
	};

	public static void releaseAsync()
	{
		try
		{
			new Thread(releaseTask).start();
		}
		catch (Throwable e)
		{
			Logger.errorWithThrowable(LOG_TAG, "", e);
		}
	}

	private static void releaseSounds()
	{
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
		if (soundIds != null)
		{
			soundIds.clear();
			soundIds = null;
		}
	}

	private static boolean isMusicTrack(int audioId)
	{
		return (audioId > 4 && audioId <= 10);
	}

	public static void playTrack(int trackId)
	{
		if (App.soundEnabled)
		{
			// Any non-negative track id maps onto clips 5 to 10; for example, 7 % 6 + 5 = 6. With
			// App.soundEnabled off, the ball clip plays instead.
			playSound((trackId % 6) + 5, 0);
		}
		else
		{
			playSound(0, 0);
		}
	}

	public static void playSound(int audioId, int loop)
	{
		if (enabled && audioManager != null)
		{
			try
			{
				playSoundInternal(audioId, loop);
			}
			catch (Throwable e)
			{
				Logger.errorWithThrowable(LOG_TAG, "", e);
			}
		}
	}

	private static void playSoundInternal(int audioId, int loop)
	{
		float curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: volume 6 of 15 gives 0.16. Applause triples it to 0.48, coins raise it to 0.224
		// and level complete halves it to 0.08.
		float ratio = (float) ((curVol / maxVol) * 0.4);
		if (audioId == 3)
		{
			ratio *= 3;
		}
		else if (audioId == 2)
		{
			ratio *= .5;
		}
		else if (audioId == 1)
		{
			ratio *= 1.4;
		}

		if (soundPool != null && soundIds != null)
		{
			if (audioId == 0)
			{
				long time = System.currentTimeMillis();
				// A repeat of the ball clip within 200 ms is dropped.
				if (time - lastBallinMs > 200)
				{
					soundPool.play(soundIds.get(audioId), ratio, ratio, 1, loop, 1);
					lastBallinMs = time;
				}
			}
			else if (isMusicTrack(audioId))
			{
				long time = System.currentTimeMillis();
				// All six tracks share one timestamp, so any track within 250 ms of another is
				// dropped.
				if (time - lastLevelSoundMs > 250)
				{
					soundPool.play(soundIds.get(audioId), ratio, ratio, 1, loop, 1);
					lastLevelSoundMs = time;
				}
			}
			else
			{
				soundPool.play(soundIds.get(audioId), ratio, ratio, 1, loop, 1);
			}
		}
	}

	public static void setEnabled(boolean enabledIn)
	{
		enabled = enabledIn;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void playCoins()
	{
		// Unlike playTrack, this plays nothing at all when App.soundEnabled is off.
		if (App.soundEnabled)
		{
			playSound(1, 0);
		}
	}

	public static void toggleEnabled()
	{
		enabled = !enabled;
	}
}
