/*
 * Holds the game settings as static fields, fills them from the shared preferences and pushes
 * several of them into Ball, Levels, App, the sound and music helpers and the two views.
 * loadSettings reads the player options, and it calls ensureColorDefaults before updateColorKey
 * because the color-set key is built from the indices that call leaves in colorIndices.
 * loadExLevels, unlockOnSkips and unlockOnProgress set the per-mode unlock flags.
 * loadLevelDefaults reads the per-level color strings and red-ball start levels that
 * selectLevelColors and findNextRedBallLevel use later. Methods that depend on the mode read
 * MotionTimer.phase: 0 selects the easy data and 1 the hard data, and the unlock methods treat any
 * other phase as maze.
 */
package com.soltenix.android.ballroll.util;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseIntArray;

import com.soltenix.android.ballroll.Ball;
import com.soltenix.android.ballroll.BallSimView;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.ListPreferenceMultiSelect;
import com.soltenix.android.ballroll.maze.MazeView;

import java.util.ArrayList;

/**
 * Loads the game settings from the preferences.
 */
public class GameSettings {

    /**
     * Entries parsed from the multi-select "ball_colors" preference, which defaults to
     * "alternate"; fillColorIndices matches them against the color names, and updateColorKey looks
     * for the "alternate" entry.
     */
    public static String[] ballColors;

    /** Music track name. */
    public static String musicTrack;

    /** Music volume. */
    public static double musicVolume;

    /** The color of the wood-roll background, "normal" by default. */
    public static String woodBgColor;

    /**
     * Read from "ball_speed"; a value below 1 is replaced by 70 and written back.
     */
    public static double ballSpeed;
    /**
     * Read from "hole_speed" and never below 1; the record savers store it next to a new best
     * red-ball or gold count.
     */
    public static double holeSpeed;
    /**
     * loadSettings also sets Ball.reflecting to the opposite of this flag.
     */
    public static boolean wrapAroundMap;
    public static boolean soundsOn;
    /**
     * True until "went_to_prefs" is set by markVisitedPrefs; after that it is read from
     * "red_ball_option".
     */
    public static boolean redBallOption;
    public static int timesShowedInstrGold;

    /**
     * 0, 1 or 2, read from "tilt_or_swipe"; loadTiltMode derives the tilt and swipe control flags from it.
     */
    public static int tiltOrSwipe;

    /**
     * Forced to true and saved on the first launch on an extra-large screen; otherwise read from
     * "screen_orientation".
     */
    public static boolean screenOrientation = false;

    public static boolean invertX = false;

    public static boolean invertY = false;

    public static boolean swapXY = false;

    /**
     * When true, loadSettings scales the ball size and its bound by Ball.friction.
     */
    public static boolean varyBallSize = false;

    /**
     * Indices of the ball colors in use; filled from the selected color set
     * or from the colors of the current level.
     */
    public static ArrayList<Integer> colorIndices = new ArrayList<Integer>();

    /**
     * Key of the current color set, built from the color indices.
     */
    static String colorSetKey = "c0";

    /** First level with the red ball in easy mode. */
    public static int firstRedBallEasy = 3;

    /** First level with the red ball in hard mode. */
    public static int firstRedBallHard = 3;

    /**
     * Level numbers skipped while the mode is locked, parsed from underscore-separated strings; an
     * empty list marks the mode as unlocked.
     */
    public static ArrayList<Integer> exLevelsEasy = new ArrayList<Integer>();
    public static ArrayList<Integer> exLevelsHard = new ArrayList<Integer>();

    public static ArrayList<Integer> exLevelsMaze = new ArrayList<Integer>();


    /**
     * True if all the easy levels are unlocked in which case there are no
     * restrictions in choosing what level to play.
     */
    public static boolean unlockedEasy = false;

    /**
     * True if all the hard levels are unlocked in which case there are no
     * restrictions in choosing what level to play.
     */
    public static boolean unlockedHard = false;

    /**
     * Maze counterpart of the easy and hard flags above.
     */
    public static boolean unlockedMaze = false;


    /**
     * Maps the GUI color indices to the actual color values. Whenever a new
     * ball needs to be painted, this lookup array is used.
     */
    public static SparseIntArray colorMap = new SparseIntArray();

    /**
     * Easy and hard per-level color tables; each entry holds names joined by '|', such as
     * "white|yellow". The hard table has 46 slots but only 42 default entries, so levels 43 to 46
     * find null and selectLevelColors falls back to white.
     */
    private static String[] easyColorNames = new String[7];

    /** Names and types of the colors of the levels. */
    private static String[] hardColorNames = new String[46];

    static {

        // Initialize the default colors.

        colorMap.append(0, Color.WHITE);
        // Keys 0 to 5 match the indices that fillColorIndices produces, so each index in
        // colorIndices looks up its paint color here.
        colorMap.append(1, Color.BLUE);
        colorMap.append(2, Color.GREEN);
        colorMap.append(3, Color.YELLOW);
        colorMap.append(4, Color.MAGENTA);
        colorMap.append(5, Color.GRAY);
        // Red sits under key 1000, outside the 0 to 5 range of fillColorIndices, so it never
        // enters colorIndices.
        colorMap.append(1000, Color.RED);
    }

    /**
     * Reads all settings preferences in this class.
     */
    public static void loadSettings() {

        final SharedPreferences dp = App.defaultPrefs;
        // The default "alternate" is the same value that ensureColorDefaults writes back when the
        // selection names no usable color.
        ballColors = ListPreferenceMultiSelect.parseStoredValue(dp.getString("ball_colors", "alternate"));
        // Must run before updateColorKey, which builds the key from the colorIndices filled here.
        // Example: the default "alternate" names no color, so the indices become [0] and the key
        // becomes "c9".
        ensureColorDefaults();
        updateColorKey();

        loadBallSpeed(dp);
        loadHoleSpeed(dp);
        loadRedBallOption(dp);
        wrapAroundMap = dp.getBoolean("wrap_around_map", false);
        // Wrapping and reflecting exclude each other: balls reflect off the edges only while
        // wrapping is off.
        Ball.reflecting = !wrapAroundMap;
        soundsOn = dp.getBoolean("are_sounds_on", true);
        SoundUtils.setEnabled(soundsOn);

        // Read the music volume (default of 35).

        musicVolume = dp.getInt("music_volume", 35);
        // loadMusicTrack compares the track with the previous one, so calling loadSettings again
        // after music is switched on from "off" restarts the player.
        loadMusicTrack();

        // Set wood-roll background color.

        woodBgColor = dp.getString("wood_bg_color", "normal");

        // if the app has launched before, don't mess with the orientation

        loadOrientation(dp);
        loadTiltMode();

        // Each stored offset defaults to the current value, so a missing key leaves the offset
        // unchanged.
        Levels.accelOffsetX = dp.getFloat("s_acc_offset_x", (float) Levels.accelOffsetX);
        Levels.accelOffsetY = dp.getFloat("s_acc_offset_y", (float) Levels.accelOffsetY);

        // How many times the gold-instructions were shown.

        timesShowedInstrGold = dp.getInt("times_showed_instr_gold", 0);

        // Invert control of X and/or Y.

        invertX = App.prefs.getBoolean("invert_x", false);
        // Unlike most settings, the three control flags come from App.prefs rather than
        // App.defaultPrefs.
        invertY = App.prefs.getBoolean("invert_y", false);
        swapXY = App.prefs.getBoolean("swap_xy", false);

        // Writes defaults for the two flags only when they are missing, so a choice already stored
        // is never overwritten and the later reads find a stored value.
        SharedPreferences.Editor editor = dp.edit();
        if (!dp.contains("play_animations")) {
            editor.putBoolean("play_animations", true);
        }
        if (!dp.contains("vary_ball_size")) {
            editor.putBoolean("vary_ball_size", false);
        }
        editor.commit();
        varyBallSize = dp.getBoolean("vary_ball_size", false);

        // Adding 0.5 before the cast rounds to the nearest whole number for positive values; for
        // example a base of 30 with friction 1.2 gives (int)(36.0 + 0.5) = 36.
        Levels.ballSize = varyBallSize ? (int) (Levels.baseBallSize * Ball.friction + 0.5) : Levels.baseBallSize;
        Levels.ballBoundSize = varyBallSize ? (int) (40.0 * Ball.friction + 0.5) : 40;

        // reset the ball-size according to the device-density

        Levels.ballSize = (int) (Levels.ballSize * Levels.densityScale);
        // Density scaling follows the friction scaling, so both factors apply to ballSize and to
        // this bound, and these casts truncate instead of rounding.
        Levels.ballBoundSize = (int) (Levels.ballBoundSize * Levels.densityScale);

        // if the animations need to be turned-off, ask the objects themselves
        boolean animate = dp.getBoolean("play_animations", true);
        // Both views take the same flag, so animations are either on in both or off in both.
        BallSimView.setAnimate(animate);
        MazeView.setAnimate(animate);

        // Reads a different key from soundsOn, so App.soundEnabled and SoundUtils can disagree.
        App.soundEnabled = App.defaultPrefs.getBoolean("mode_many_sounds", true);
    }

    /**
     * prevTrack is null on the first call, so the player is reset only on a later call where the
     * track changes from "off" to any other value.
     */
    private static void loadMusicTrack() {
        final String prevTrack = musicTrack;
        musicTrack = App.defaultPrefs.getString("music_track", "off");
        MusicPlayer.setTrack(musicTrack);
        if (prevTrack != null) {
            if (prevTrack.equals("off") && !musicTrack.equals("off")) {
                MusicPlayer.reset();
            }
        }
    }

    // Tilt control needs a tilt sensor; swipe control is used for modes 1 and 2.
    private static void loadTiltMode() {
        // The mode is stored as a string and converted to a number here, with "0" as the default.
        tiltOrSwipe = Integer.valueOf(App.defaultPrefs.getString("tilt_or_swipe", String.valueOf(0)));
        // Tilt control needs both mode 0 or 2 and a tilt sensor.
        App.tiltControl = (tiltOrSwipe == 0 || tiltOrSwipe == 2) && App.hasTiltSensor;
        // Mode 2 enables both controls; on a device without a tilt sensor mode 2 leaves swipe
        // only, and mode 0 leaves neither.
        App.swipeControl = tiltOrSwipe == 1 || tiltOrSwipe == 2;
    }

    /**
     * Loads the levels that are excluded while a mode is locked.
     */
    public static void loadExLevels() {
        // Defaults exclude levels 5, 6 and 7 for easy and hard and levels 6 and 7 for maze.
        exLevelsEasy = loadLevelList("keyExLevelsEasy", "5_6_7");
        exLevelsHard = loadLevelList("keyExLevelsHard", "5_6_7");
        exLevelsMaze = loadLevelList("keyExLevelsMaze", "6_7");
        // Only sets flags to true, so a non-empty list never relocks a mode that is already
        // unlocked.
        unlockEmptyLevels();
    }

    private static void unlockEmptyLevels() {
        if (exLevelsEasy.isEmpty()) {
            unlockedEasy = true;
        }
        if (exLevelsHard.isEmpty()) {
            unlockedHard = true;
        }
        if (exLevelsMaze.isEmpty()) {
            unlockedMaze = true;
        }
    }

    /**
     * Phase 0 unlocks easy, phase 1 hard and any other phase maze; nothing is saved to the
     * preferences here.
     */
    public static void unlockCurrentMode() {
        if (MotionTimer.phase == 0) {
            unlockedEasy = true;
        } else if (MotionTimer.phase == 1) {
            unlockedHard = true;
        } else {
            unlockedMaze = true;
        }
    }

    public static boolean isCurrentModeUnlocked() {
        return MotionTimer.phase == 0 ? unlockedEasy : (MotionTimer.phase == 1 ? unlockedHard : unlockedMaze);
    }

    /**
     * A mode is unlocked when its skip counter in App.prefs is exactly 10.
     */
    public static void unlockOnSkips() {
        if (App.prefs.getInt("keyHasSkippedEasy", 0) == 10) {
            unlockedEasy = true;
        }
        if (App.prefs.getInt("keyHasSkippedHard", 0) == 10) {
            unlockedHard = true;
        }
        if (App.prefs.getInt("keyHasSkippedMaze", 0) == 10) {
            unlockedMaze = true;
        }
    }

    /**
     * A mode also counts as unlocked once its stored unlocked-level number, which defaults to 1,
     * is greater than 1.
     */
    public static void unlockOnProgress() {
        if (!unlockedEasy && App.prefs.getInt("level_normal_unlocked", 1) > 1) {
            unlockedEasy = true;
        }
        if (!unlockedHard && App.prefs.getInt("level_hard_unlocked", 1) > 1) {
            unlockedHard = true;
        }
        if (!unlockedMaze && App.prefs.getInt("level_maze_unlocked", 1) > 1) {
            unlockedMaze = true;
        }
    }

    /**
     * Loads from the preferences an integer array-list for the value of the
     * given key.
     */
    private static ArrayList<Integer> loadLevelList(String key, String defStr) {

        final SharedPreferences dp = App.defaultPrefs;
        ArrayList<Integer> res;
        try {
            final String listStr = dp.getString(key, defStr);
            // The string "N" stands for an empty list.
            res = listStr.equals("N") ? new ArrayList<Integer>() : parseIntList(listStr);
        } catch (Throwable ignored) {
            // Any failure, such as a non-numeric piece, also gives an empty list, and
            // unlockEmptyLevels then treats that mode as unlocked.
            res = new ArrayList<Integer>();
        }
        return res;
    }

    private static ArrayList<Integer> parseIntList(String listStr) {
        // Splits on underscores, so "5_6_7" gives [5, 6, 7]; an empty piece makes Integer.valueOf
        // throw, and loadLevelList catches that.
        final String[] strArr = listStr.split("\\_");
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < strArr.length; i++) {
            list.add(Integer.valueOf(strArr[i]));
        }
        return list;
    }

    public static void loadLevelDefaults() {
        final SharedPreferences dp = App.defaultPrefs;
        try {
            // Each underscore-separated entry is a level number followed by color letters, such as
            // "5y"; the digits are dropped, so only the position of an entry decides which level
            // gets its colors.
            easyColorNames = parseColorNames(dp.getString("keyColorsEasy", "1w_2w_3w_4w_5y_6g_7w"), easyColorNames);
        } catch (Throwable ignored) {
            // Any failure replaces the whole easy table with Levels.defaultEasyColors.
            easyColorNames = Levels.defaultEasyColors;
        }
        try {
            hardColorNames = parseColorNames(dp.getString("keyColorsHard",
                    "1w_2w_3w_4w_5y_6s_7w_8g_9g_10b_11b_12m_13w_14w_15s_16s_17y_18y_19g_20g_21b_22b_23m_24s_25s_26s_27s_28w_29w_30w_31w_32w_33w_34w_35w_36w_37w_38w_39w_40w_41w_42w"), hardColorNames);
        } catch (Throwable ignored) {
            hardColorNames = Levels.defaultHardColors;
        }

        try {
            // getInt throws if the key holds a value of another type; the catch restores the
            // default of 3.
            firstRedBallEasy = dp.getInt("keyFirstLevelRedBallEasy", 3);
        } catch (Throwable ignored) {firstRedBallEasy = 3;}

        try {
            firstRedBallHard = dp.getInt("keyFirstLevelRedBallHard", 3);
        } catch (Throwable ignored) {firstRedBallHard = 3;}
    }

    /**
     * Phase 1 uses the hard value and every other phase the easy one.
     */
    public static int getFirstRedBall() {
        return MotionTimer.phase == 1 ? GameSettings.firstRedBallHard : GameSettings.firstRedBallEasy;
    }

    public static int findNextRedBallLevel() {
        int result;
        try {
            // Example: with easy locked, firstRedBallEasy 3 and excluded levels [5, 6, 7], the
            // result is 3; with excluded [3, 4] it is 5.
            result = MotionTimer.phase == 1 ? findFirstFreeLevel(unlockedHard, firstRedBallHard, GameSettings.exLevelsHard)
                    : findFirstFreeLevel(unlockedEasy, firstRedBallEasy, GameSettings.exLevelsEasy);
        } catch (Throwable ignored) {
            // If the lookup throws, the configured first red-ball level is used unchanged.
            result = getFirstRedBall();
        }
        return result;
    }

    /**
     * Walks upward from firstIdx to below Levels.getLevelCount() and returns the first index not
     * in exLevels. When the mode is unlocked, the list is null or empty, or every later index is
     * excluded, firstIdx itself is returned.
     */
    private static int findFirstFreeLevel(boolean unlocked, int firstIdx, ArrayList<Integer> exLevels) {
        if (!unlocked && exLevels != null && !exLevels.isEmpty()) {
            final int levelsLength = Levels.getLevelCount();
            for (int i = firstIdx; i < levelsLength; i++) {
                if (!exLevels.contains(i)) {
                    return i;
                }
            }
        }
        return firstIdx;
    }

    /**
     * toArray reuses result when it is large enough, so the 46-slot hard table keeps its length
     * and the slot after the last parsed entry is set to null; a longer list gets a new array.
     */
    private static String[] parseColorNames(String str, String[] result) {
        final String[] levelsArr = str.split("\\_");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < levelsArr.length; i++) {
            // Example: "5y" becomes "yellow", and "12bg" would become "blue|green".
            list.add(toColorNames(levelsArr[i]));
        }
        return list.toArray(result);
    }

    private static String toColorNames(String levelStr) {
        StringBuilder res = new StringBuilder("");
        final int length = levelStr.length();
        for (int i = 0; i < length; i++) {
            char character = levelStr.charAt(i);
            // Digits belong to the level number and are skipped; letters without a color name add
            // nothing.
            if (character < '0' || character > '9') {
                final String colorName = colorCodeToName(character);
                if (colorName != null) {
                    res.append(colorName);
                    res.append("|");
                }
            }
        }
        int strLen = res.length();
        // Removes the '|' left after the last name.
        res.delete(strLen - 1, strLen);
        return res.toString();
    }

    private static String colorCodeToName(char character) {
        String result;
        switch (character) {
            case 'w':
                result = "white";
                break;
            case 'b':
                result = "blue";
                break;
            case 'g':
                result = "green";
                break;
            case 'm':
                result = "magenta";
                break;
            case 's':
                result = "steel";
                break;
            case 'y':
                result = "yellow";
                break;
            default:
                result = null;
        }
        return result;
    }

    private static void updateColorKey() {
        // A null selection also takes this branch and builds the key from the indices.
        if (ballColors == null || !containsItem(ballColors, "alternate")) {
            final StringBuilder strBuilder = new StringBuilder();
            for (Integer idx : colorIndices) {
                strBuilder.append(idx.intValue());
            }
            // The key is 'c' followed by the indices in order; for example, indices [0, 2, 3] give
            // "c023".
            colorSetKey = 'c' + strBuilder.toString();
        }
        else {  // 'alternate' colors for the ball-set
            // The "alternate" choice always maps to the fixed key "c9", whatever indices are in
            // use.
            colorSetKey = "c9";
        }
    }

    private static void loadOrientation(SharedPreferences dp) {
        if (!App.hasLaunched) {
            // On the first launch an extra-large screen forces the stored flag to true; in every
            // other case the flag is only read.
            if (ScreenUtils.isXLargeScreen()) {
                final SharedPreferences.Editor editor = dp.edit();
                editor.putBoolean("screen_orientation", true);
                editor.commit();
                screenOrientation = true;
            }
            else {
                screenOrientation = dp.getBoolean("screen_orientation", false);
            }
        }
        else {
            screenOrientation = dp.getBoolean("screen_orientation", false);
        }
    }

    private static void loadBallSpeed(final SharedPreferences dp) {
        ballSpeed = dp.getInt("ball_speed", 70);
        // A value below 1 is reset to the default of 70 and saved, so it is not read again on the
        // next load.
        if (ballSpeed < 1) {
            ballSpeed = 70;

            final SharedPreferences.Editor editor = dp.edit();
            editor.putInt("ball_speed", (int) ballSpeed);
            editor.commit();
        }
    }

    private static void loadHoleSpeed(final SharedPreferences dp) {
        holeSpeed = dp.getInt("hole_speed", 10);
        if (holeSpeed < 1) {
            // Unlike the ball speed, a low hole speed is raised to 1 instead of going back to the
            // default of 10.
            holeSpeed = 1;  // make the minimal value '1'

            final SharedPreferences.Editor editor = dp.edit();
            editor.putInt("hole_speed", (int) holeSpeed);
            editor.commit();
        }
    }

    private static void loadRedBallOption(final SharedPreferences dp) {
        //when "went_to_prefs" is not set, default to true
        if (hasVisitedPrefs()) {
            redBallOption = dp.getBoolean("red_ball_option", true);
        }
        else {
            redBallOption = true;
        }
    }

    private static boolean hasVisitedPrefs() {
        return App.defaultPrefs.getBoolean("went_to_prefs", false);
    }

    /** Marks the preferences as visited, after which 'red_ball_option' is read from them.
     */
    public static void markVisitedPrefs() {
        final SharedPreferences dp = App.defaultPrefs;
        // The flag is written only once; an existing value, even false, is left as it is.
        if (!dp.contains("went_to_prefs")) {
            final SharedPreferences.Editor editor = dp.edit();
            editor.putBoolean("went_to_prefs", true);
            editor.commit();
        }
    }

    public static void selectLevelColors(final int levelNr) {
        // Phase 0 reads the easy table and any other phase the hard one.
        String[] arr = (MotionTimer.phase == 0) ? easyColorNames : hardColorNames;
        // levelNr is 1-based; a level past the table or at a null slot falls back to white alone.
        if (levelNr > arr.length || arr[levelNr - 1] == null) {
            //if the level is asked beyond the arrays, just use white
            colorIndices.removeAll(colorIndices);
            colorIndices.add(Integer.valueOf(0));
            return;
        }

        final String colorNameStr = arr[levelNr - 1];
        // Splits the entry back into the names that toColorNames joined with '|'.
        final String[] usedColorNames = colorNameStr.split("\\|");
        fillColorIndices(usedColorNames);
    }

    private static void fillColorIndices(String[] usedColorNames) {
        // removeAll on the list itself empties it in place, so code holding colorIndices sees the
        // new set.
        colorIndices.removeAll(colorIndices);
        // The indices follow the fixed order white 0 to steel 5, matching the colorMap keys,
        // whatever order the names come in; duplicate and unknown names add nothing.
        if (containsItem(usedColorNames, "white")) colorIndices.add(Integer.valueOf(0));
        if (containsItem(usedColorNames, "blue")) colorIndices.add(Integer.valueOf(1));
        if (containsItem(usedColorNames, "green")) colorIndices.add(Integer.valueOf(2));
        if (containsItem(usedColorNames, "yellow")) colorIndices.add(Integer.valueOf(3));
        if (containsItem(usedColorNames, "magenta")) colorIndices.add(Integer.valueOf(4));
        if (containsItem(usedColorNames, "steel")) colorIndices.add(Integer.valueOf(5));
    }

    public static void ensureColorDefaults() {
        fillColorIndices(GameSettings.ballColors);

        final SharedPreferences dp = App.defaultPrefs;
        // If the selection is empty or names no known color, "alternate" is stored and white is
        // used, so there is always at least one ball color.
        if (GameSettings.ballColors.length == 0 || colorIndices.isEmpty()) {
            // Make sure there are at least some balls.

            final SharedPreferences.Editor editor = dp.edit();
            editor.putString("ball_colors", "alternate");
            editor.commit();
            colorIndices.add(Integer.valueOf(0));
        }
    }

    public static boolean containsItem(String[] usedColorNames, String key) {
        boolean contains = false;
        for (int i = 0; i < usedColorNames.length; i++) {
            // Exact, case-sensitive match.
            if (usedColorNames[i].equals(key)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

}
