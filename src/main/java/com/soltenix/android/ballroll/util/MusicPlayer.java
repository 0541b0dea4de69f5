/*
 * Plays one looping background track through a single static MediaPlayer, loading and releasing it
 * on short-lived worker threads. Unless the player is already playing with no reload pending,
 * start() spawns a thread that loads GameSettings.musicTrack and starts it. onPause() saves the
 * position and time, then releases the player at once or 500 ms later through the handler.
 * Loading, starting and releasing run under lock, and init() must run before start() or onPause(),
 * since both use its handler.
 */
package com.soltenix.android.ballroll.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.billard.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MusicPlayer {

    /**
     * Guards player, unloaded and position across the main thread and the start and release
     * threads.
     */
    private static Object        lock             = new Object();
    private static MediaPlayer   player;
    private static Handler       handler;
    private static boolean       enabled          = true;
    /**
     * unloaded is false only while a loaded player exists; it is true at start and after release.
     */
    private static boolean       unloaded         = true;
    private static long          pauseTime        = 0;
    private static int           position         = 0;
    /**
     * True at start, after a release and after reset(). While it is false, start() leaves a
     * playing player alone.
     */
    private static boolean       reloadPending    = true;

    private static Runnable      startMusicTask   = new Runnable() {
        public void run() {
            try {
                synchronized (lock) {
                    ensureLoaded();
                    startPlayback();
                }
            } catch (Throwable ex) {
                Logger.errorWithThrowable("MusicUtils", "", ex);
            }
       }
    };

    private static Runnable      releaseDelayed   = new Runnable() {
        public void run() {
            releaseAsync();
        }
    };

    private static Runnable      releaseTask      = new Runnable() {
        public void run() {
            try {
                synchronized (lock) {
                    releasePlayer();
                }
            } catch (Throwable ex) {
                Logger.errorWithThrowable("MusicUtils", "", ex);
            }
        }
    };

    private static Map<String,Float> trackVolumes  = new HashMap<String,Float>();
    private static HashMap<String,Integer> trackResources =
                                                         new HashMap<String,Integer>();

    /**
     * Keys are the display names at indexes 1 to 3 of musicTrackComputer, so that array needs at
     * least four entries. The key off maps to resource id 0, which ensureLoaded treats as nothing
     * to load.
     */
    static
    {
        // TODO: avoid magic numbers!

        String[] trackNames = App.getContext().getResources().getStringArray(R.array.musicTrackComputer);

        trackResources.put("off",   0);
        trackResources.put(trackNames[1], R.raw.t_chaik_sugar_plum);
        trackResources.put(trackNames[2], R.raw.t_chopin_raindrops);
        trackResources.put(trackNames[3], R.raw.t_rb);

        trackVolumes.put("off", 0F);
        trackVolumes.put(trackNames[1], 1F);
        trackVolumes.put(trackNames[2], 1F);
        trackVolumes.put(trackNames[3], 1F);
    }

    public static void start() {

        if (!enabled) return;
        // Dropping queued callbacks cancels a delayed release that onPause posted less than 500 ms
        // ago, so a quick resume keeps the loaded player.
        handler.removeCallbacksAndMessages(null);
        try {
            if (player != null && player.isPlaying() && reloadPending == false) {
               return;
            }

            reloadPending=false;

            // force async
            Thread startThread = new Thread(startMusicTask);
            // prepare() blocks, so loading runs on a new low-priority thread instead of the
            // caller's.
            startThread.setName("runInitStartMusic");
            startThread.setPriority(Thread.MIN_PRIORITY);
            startThread.start();

        } catch (Throwable ex) {
            Logger.errorWithThrowable("MusicUtils", "", ex);
        }
    }

    private static void ensureLoaded() throws Exception {

        if (trackResId(GameSettings.musicTrack) != 0) {
           prepareTrack();
        }
    }

    private static void prepareTrack() throws Exception {

        resetPlayer();

        if (player == null) {
            Logger.error("MusicUtils", "player is null");
            return;
        }

        player.setDataSource(App.getContext(), buildUri(GameSettings.musicTrack));
        player.setLooping(true);

        float vol = computeVolume();
        player.setVolume(vol, vol);
        // this is okay since we are running in a Thread
        player.prepare();
        // Set only after prepare() returns. If setDataSource or prepare throws, the exception
        // reaches startMusicTask's catch and unloaded keeps its earlier value.
        unloaded = false;
    }

    private static void resetPlayer() {

        if (player != null) {
            player.reset();
        } else {
            player = new MediaPlayer();
        }
    }

    private static void startPlayback() {

        if (canResume()) {

            // Example: paused 3 s ago at 42000 ms of a 180000 ms track, playback seeks to 42000.
            // After 8 s, or with a saved position past the end, the freshly prepared track starts
            // from the beginning.
            long timeElapsed   = System.currentTimeMillis() - pauseTime;

            // within a timeout and a duration, try to resume the media at
            // former position
            if (timeElapsed < 5000 && position < player.getDuration()) {
                player.seekTo(position);
            }

            player.start();
        }
    }

    /**
     * Refuses when the player is missing, unprepared, disabled by setTrack("off") or already
     * playing.
     */
    private static boolean canResume() {
        return unloaded == false
               && player != null
               && enabled
               && player.isPlaying() == false;
    }

    public static void onPause() {

        savePosition();

        // While an interstitial is showing, the player is released at once. Otherwise the release
        // waits 500 ms so that start() can cancel it.
        if (InterstitialAds.interstitialShowing) {
            releaseAsync();
        } else {
            scheduleRelease();
        }
    }

    private static void savePosition() {

        pauseTime = System.currentTimeMillis();

        // Under lock, so a release on the worker thread is never half done here.
        synchronized (lock) {
            if (player != null && unloaded == false) {
                position = player.getCurrentPosition();
            }
        }
    }

    private static void scheduleRelease() {
        handler.postDelayed(releaseDelayed, 500l);
    }

    public static void releaseAsync()
    {
        try
        {
            // force async
            Thread releaseThread = new Thread(releaseTask);
            releaseThread.setName("runRelease");
            releaseThread.setPriority(Thread.MAX_PRIORITY);
            releaseThread.start();
        }
        catch (Throwable ex)
        {
            Logger.errorWithThrowable("MusicUtils", "", ex);
        }
    }

    private static void releasePlayer() {

        // A player whose load failed is released too.
        if (player == null) return;

        // Saving again here moves pauseTime to the release moment, so the 5 s resume window counts
        // from the release, not from onPause.
        savePosition();
        player.release();
        player = null;

        unloaded = true;
        reloadPending = true;
    }

    public static void setTrack(String selection) {

        // Only the exact string off disables music. This does not stop a running player; it makes
        // later start() and canResume() calls refuse.
        enabled = !selection.equals("off");
    }

    public static void init() {
        handler = new Handler();
    }

    public static void updateVolume() {

        try {
            if (player != null && unloaded == false) {
                float vol = computeVolume();
                player.setVolume(vol, vol);
            }
        } catch (Throwable ex) {
            Logger.errorWithThrowable("MusicUtils", "", ex);
        }
    }

    /**
     * Scales the 0 to 100 setting by the track's factor and clamps the result to 0..1: musicVolume
     * 60 with factor 1 gives 0.6, and 150 gives 1.0.
     */
    private static float computeVolume() {

        double userLevel     = GameSettings.musicVolume / 100D;
        double adjustedLevel = userLevel * trackVolumes.get(GameSettings.musicTrack);
        return (float) Math.min(Math.max(adjustedLevel, 0D), 1D);
    }

    private static Uri buildUri(String track) throws IOException {
        Context ctx = App.getContext();
        int trackId = trackResId(track);

        return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(ctx.getPackageName())
                    .appendPath(String.valueOf(trackId))
                    .build();
    }

    /**
     * Unboxes the map value, so a name that is not a key yields null and throws
     * NullPointerException.
     */
    private static int trackResId(String track) {
        return trackResources.get(track);
    }

    /**
     * Makes the next start() reload the track from position 0, even while music is playing.
     */
    public static void reset() {
        position = 0;
        reloadPending = true;
    }
}
