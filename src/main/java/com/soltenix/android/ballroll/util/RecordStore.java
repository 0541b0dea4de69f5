/*
 * Saves best records per level and per game, and running totals, mostly through putValue and
 * getValue, which on API 8 and later store each number as an encrypted string under the key plus
 * "_s". Ball records go to App.prefs and maze and labyrinth records to App.mazePrefs; keys are
 * built from the level, the mode and the red-ball option. A stored record changes only when
 * beaten: by a lower time, fewer red balls or more gold. The two ciphers are created on first use
 * and cached in static fields.
 */
package com.soltenix.android.ballroll.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Stores game records and totals in the preferences, encrypted on API 8 and later.
 */
public class RecordStore {

    /**
     * Stores the level time and red-ball count if they beat the saved records; when the red-ball
     * option is off, separate records with the "_no_red_ball" suffix are kept.
     * @param millis
     * @param redBalls
     * @param level
     */
    public static void saveLevelRecord(long millis, int redBalls, final int level) {
        final SharedPreferences prefs = App.prefs;
        final SharedPreferences.Editor editor = prefs.edit();

        String timeRecordKey;
        if (MotionTimer.phase == 0) {
            // For example, level 4 in phase 0 gives "level_4_time_normal"; any other phase uses
            // the hard keys.
            timeRecordKey = "level_" + level + "_time_normal";
        }
        else {
            timeRecordKey = "level_" + level + "_time_hard";
        }

        String redBallRecordKey;
        if (MotionTimer.phase == 0) {
            redBallRecordKey = "level_" + level + "_red_normal";
        }
        else {
            redBallRecordKey = "level_" + level + "_red_hard";
        }

        String recordedHoleSpeedKey = "level_" + level + "_hole_speed";
        String hasRedBallKey;
        if (MotionTimer.phase == 0) {
            hasRedBallKey = "level_" + level + "_red_enabled_normal";
        }
        else {
            hasRedBallKey = "level_" + level + "_red_enabled_hard";
        }

        //when the option is turned-off, maintain separate records
        if (!GameSettings.redBallOption && !BallActivity.savedRedBallOption) {
            timeRecordKey += "_no_red_ball";
            redBallRecordKey += "_no_red_ball";
            recordedHoleSpeedKey += "_no_red_ball";
        }

        boolean storeRedBall = GameSettings.redBallOption || BallActivity.savedRedBallOption;
        editor.putBoolean(hasRedBallKey, storeRedBall);

        // unlock the next level when the last unlocked one is finished

        if (level == Levels.getUnlockedLevel()) {
            editor.putInt(Levels.getUnlockedLevelKey(), level + 1);
        }

        // The defaults of 9999 red balls and one hour (3,600,000 ms) make any first result a
        // record.
        int savedRedBalls = (int) getValue(redBallRecordKey, 9999, "int", prefs);

        final long savedRecord = (long) getValue(timeRecordKey, 60 * 60 * 1000, "long", prefs);
        if (millis < savedRecord) {
            putValue(editor, timeRecordKey, millis, "long");
        }

        if (redBalls < savedRedBalls) {
            putValue(editor, redBallRecordKey, redBalls, "int");
            // The hole speed is stored only with a new red-ball record, so it belongs to that
            // count.
            putValue(editor, recordedHoleSpeedKey, (float) GameSettings.holeSpeed, "float");
        }

        editor.commit();
    }

    /**
     * Stores the classic-game time and red-ball count if they beat the saved records.
     * @param millis
     * @param redBalls
     * @param phase
     */
    public static void saveClassicRecord(long millis, int redBalls, int phase) {
        final SharedPreferences prefs = App.prefs;
        final SharedPreferences.Editor editor = prefs.edit();

        String timeRecordKey;
        if (phase == 0) {
            timeRecordKey = "rec_normal_min_time";
        }
        else {
            timeRecordKey = "rec_hard_min_time";
        }

        String redBallRecordKey;
        if (phase == 0) {
            redBallRecordKey = "rec_normal_red_balls";
        }
        else {
            redBallRecordKey = "rec_hard_red_balls";
        }

        //when the option is turned-off, maintain separate records
        if (!GameSettings.redBallOption) {
            timeRecordKey += "_no_red_ball";
            redBallRecordKey += "_no_red_ball";
        }


        int savedRedBalls = (int) getValue(redBallRecordKey, 9999, "int", prefs);

        final long savedRecord = (long) getValue(timeRecordKey, 60 * 60 * 1000, "long", prefs);
        if (millis < savedRecord) {
            putValue(editor, timeRecordKey, millis, "long");
            // The record flag is set only while the red-ball option is on.
            markRecordFlag(editor, phase);
        }

        if (redBalls < savedRedBalls) {
            putValue(editor, redBallRecordKey, redBalls, "int");
            if (GameSettings.redBallOption) {
                editor.putBoolean(phase == 0 ? "has_record_easy_mode" : "has_record_hard_mode", true);
                if (redBalls == 0) {
                    // A perfect run with no red balls sets the uploaded_perfect key to 2.
                    editor.putInt(phase == 0 ? "uploaded_perfect_easy" : "uploaded_perfect_hard", 2);
                }
            }
        }

        editor.commit();
    }

    private static void markRecordFlag(final SharedPreferences.Editor editor, int phase) {
        if (GameSettings.redBallOption) {
            editor.putBoolean(phase == 0 ? "has_record_easy_mode" : "has_record_hard_mode", true);
        }
    }

    public static String mazeTimeKey(int level) {
        return "level_" + level + "_time_maze";
    }

    public static String mazeGoldKey(int level) {
        return "level_" + level + "_gold_maze";
    }

    private static String holeSpeedKey(int level) {
        return "level_" + level + "_hole_speed";
    }

    /**
     * Saves the maze level time and gold count if they beat the saved records.
     *
     * @param millis
     * @param goldBlocks
     * @param level
     */
    public static void saveMazeRecord(long millis, int goldBlocks, final int level) {
        // The unlocked level is raised in App.prefs, while the maze records themselves go to
        // App.mazePrefs.
        if (level == Levels.getUnlockedLevel()) {
            final String levelKey = Levels.getUnlockedLevelKey();
            final SharedPreferences.Editor editor = App.prefs.edit();
            editor.putInt(levelKey, level + 1);
            editor.commit();
        }

        final SharedPreferences prefs = App.mazePrefs;
        final SharedPreferences.Editor editor = prefs.edit();

        final String millisKey = mazeTimeKey(level);
        final String goldKey = mazeGoldKey(level);
        final String holeSpeedKey = holeSpeedKey(level);

        // only save the records that beat the saved ones

        final long savedRecord = (long) getValue(millisKey, 60 * 60 * 1000, "long", prefs);
        // Gold starts from a default of 0, so the first finish always stores its count.
        int savedGold = (int) getValue(goldKey, 0, "int", prefs);

        if (millis < savedRecord) {
            putValue(editor, millisKey, millis, "long");
        }

        // More gold beats the saved count; a count of 0 is written only while the saved one is 0.
        if (goldBlocks > savedGold || savedGold == 0) {
            putValue(editor, goldKey, goldBlocks, "int");
            // This hole-speed key has no mode part and is kept in mazePrefs, apart from the ball
            // levels' hole speed in App.prefs.
            putValue(editor, holeSpeedKey, (float) GameSettings.holeSpeed, "float");
        }

        editor.commit();
    }

    /**
     * Stores the labyrinth time and gold count if they beat the saved records.
     *
     * @param millis
     * @param goldBlocks
     */
    public static void saveLabyrinthRecord(long millis, int goldBlocks) {
        final SharedPreferences prefs = App.mazePrefs;
        final SharedPreferences.Editor editor = prefs.edit();

        // only save the records that beat the saved ones

        final long savedRecord = (long) getValue("rec_labyrinth_min_time", 60 * 60 * 1000, "long", prefs);
        int savedGold = (int) getValue("rec_labyrinth_num_gold", 0, "int", prefs);

        if (millis < savedRecord) {
            putValue(editor, "rec_labyrinth_min_time", millis, "long");
        }

        // Same rule as in saveMazeRecord: more gold wins, and any count is written while the saved
        // one is 0.
        if (goldBlocks > savedGold || savedGold == 0) {
            putValue(editor, "rec_labyrinth_num_gold", goldBlocks, "int");
        }

        editor.commit();
    }

    /**
     * Adds positive time and gold to the all-games totals in mazePrefs and then the gold to the
     * upload counter in App.prefs; zero or negative values change nothing.
     */
    public static void addTotals(long millis, int goldBlocks) {
        final SharedPreferences prefs = App.mazePrefs;
        final SharedPreferences.Editor editor = prefs.edit();

        final long totalTimeMillis = (long) getValue("total_time_all_games", 0, "long", prefs);
        final int totalGold = (int) getValue("total_gold_all_games", 0, "int", prefs);
        if (millis > 0) {
            putValue(editor, "total_time_all_games", totalTimeMillis + millis, "long");
        }
        if (goldBlocks > 0) {
            putValue(editor, "total_gold_all_games", totalGold + goldBlocks, "int");
        }

        editor.commit();

        addGoldSinceUpload(goldBlocks);
    }

    private static void addGoldSinceUpload(int goldBlocks) {
        final SharedPreferences prefs = App.prefs;
        if (goldBlocks > 0) {
            final SharedPreferences.Editor editor = prefs.edit();
            final int sincePrevUpload = (int) getValue("gold_since_upload", 0, "int", prefs);
            putValue(editor, "gold_since_upload", sincePrevUpload + goldBlocks, "int");
            editor.commit();
        }
    }

    /**
     * Uses the same time key as addTotals but in App.prefs, so ball and maze play time are summed
     * separately.
     */
    public static void addBallTotals(long millis, int redBalls) {
        final SharedPreferences prefs = App.prefs;
        final SharedPreferences.Editor editor = prefs.edit();

        final long totalTimeMillis = (long) getValue("total_time_all_games", 0, "long", prefs);
        final int totalRedBalls = (int) getValue("total_balls_all_games", 0, "int", prefs);
        final int ballsSincePrevUpload = (int) getValue("balls_since_upload", 0, "int", prefs);
        if (millis > 0) {
            putValue(editor, "total_time_all_games", totalTimeMillis + millis, "long");
        }
        if (redBalls > 0) {
            putValue(editor, "total_balls_all_games", totalRedBalls + redBalls, "int");
            putValue(editor, "balls_since_upload", ballsSincePrevUpload + redBalls, "int");
        }

        editor.commit();
    }

    /**
     * Stores the value; on API 8 and later as an encrypted string under the key with the "_s" suffix.
     */
    public static void putValue(final SharedPreferences.Editor editor, final String key, final double value, final String type) {
        // Below API 8 each value is stored with its native putter; any type other than "long" or
        // "int" is stored as a float.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (type.equals("long")) {
                editor.putLong(key, (long) value);
            }
            else if (type.equals("int")) {
                editor.putInt(key, (int) value);
            }
            else {
                editor.putFloat(key, (float) value);
            }
        }
        else {
            // The plain text carries its own key, for example "level_4_time_normal_s_61250" for a
            // long of 61250, so getValue can check that a decrypted value belongs to the key it
            // was read from.
            final String keyS = key + "_s";
            String valueAsString;
            if (type.equals("float")) {
                // Floats keep their fraction, while longs and ints are written without one.
                valueAsString = keyS + "_" + (float) value;
            }
            else {
                valueAsString = keyS + "_" + (long) value;
            }
            editor.putString(keyS, encrypt(valueAsString));
        }
    }

    /**
     * Simply reads the encryption-string from the preference system, decrypts it, and prunes the key.
     */
    public static double getValue(final String key, final float defaultValue, final String type, final SharedPreferences prefs) {
        // When a stored value is missing, lacks its key, or is negative, the given default is
        // returned. A double keeps long totals of milliseconds exact.
        double result = defaultValue;
        // Mirrors the branches of putValue, so the type must match the one used when the value was
        // stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (type.equals("long")) {
                result = prefs.getLong(key, (long) defaultValue);
            }
            else if (type.equals("int")) {
                result = prefs.getInt(key, (int) defaultValue);
            }
            else {
                result = prefs.getFloat(key, defaultValue);
            }
        }
        else {
            final String keyS = key + "_s";
            String keyValStr = prefs.getString(keyS, null);
            if (keyValStr != null) {
                String value = decrypt(keyValStr);
                if (value.contains(keyS)) {
                    // Removing the key and '_' leaves the number; for example "…_s_61250" gives
                    // 61250.
                    String valStr = value.replaceAll(keyS + "_", "");
                    double floatVal = Double.valueOf(valStr);
                    if (floatVal >= 0) {
                    result = floatVal;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Used only by decryptLegacy; encrypt and decrypt take their key from App.saltChars and
     * App.saltBytes instead.
     */
    private static char[] password = "PASSWORD_PLACEHOLDER".toCharArray();
    private static byte[] salt = new byte[] { 0, 0, 0, 0, 0 };

    /**
     * Created on first use by encrypt and decrypt and kept for all later calls.
     */
    private static Cipher encryptCipher;
    private static Cipher decryptCipher;

    /**
     * Encrypts the string and Base64-encodes it; returns the input unchanged on failure or
     * below API 8.
     */
    @SuppressLint("NewApi")
    public static String encrypt(String toEncrypt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                // A null input is encrypted as an empty byte array.
                final byte[] src = toEncrypt != null ? toEncrypt.getBytes("utf-8") : new byte[0];
                if (encryptCipher == null) encryptCipher = createCipher(Cipher.ENCRYPT_MODE);
                byte[] result = encryptCipher.doFinal(src);
                // NO_WRAP keeps the Base64 text on a single line.
                return new String(Base64.encode(result, Base64.NO_WRAP), "utf-8");
            }
            catch (Throwable ignored) {}
        }

        return toEncrypt;
    }

    /**
     * Builds the PBE key from App.saltChars with App.saltBytes and 20 iterations, so both modes
     * must share these values for stored records to read back.
     */
    private static Cipher createCipher(int mode) throws Throwable {
        SecretKey key = SecretKeyFactory
                .getInstance("PBEWithMD5AndDES")
                .generateSecret(new PBEKeySpec(App.saltChars));
        final Cipher result = Cipher.getInstance("PBEWithMD5AndDES");
        result.init(mode, key, new PBEParameterSpec(App.saltBytes, 20));
        return result;
    }

    /**
     * Base64-decodes and decrypts the string; returns the input unchanged on failure or
     * below API 8.
     */
    @SuppressLint("NewApi")
    public static String decrypt(String encryptedStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                // Base64.DEFAULT decoding also accepts the single-line output of encrypt.
                final byte[] dec = encryptedStr != null ? Base64.decode(encryptedStr, Base64.DEFAULT) : new byte[0];

                if (decryptCipher == null) decryptCipher = createCipher(Cipher.DECRYPT_MODE);
                final byte[] result = decryptCipher.doFinal(dec);
                return new String(result, "utf-8");
            }
            catch (Throwable ignored) {}
        }

        return encryptedStr;
    }

    /**
     * Decrypts with the class's own password and salt.
     */
    @SuppressLint("NewApi")
    public static String decryptLegacy(String encryptedStr) {
        // Builds a new cipher on each call instead of caching one; on failure or below API 8 the
        // input comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                final byte[] dec = encryptedStr != null ? Base64.decode(encryptedStr, Base64.DEFAULT) : new byte[0];
                final SecretKey key = SecretKeyFactory
                        .getInstance("PBEWithMD5AndDES")
                        .generateSecret(new PBEKeySpec(password));

                final Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
                cipher.init(Cipher.DECRYPT_MODE, key,
                        new PBEParameterSpec(salt, 20));

                final byte[] result = cipher.doFinal(dec);
                return new String(result, "utf-8");
            }
            catch (Throwable ignored) {}
        }

        return encryptedStr;
    }

}
