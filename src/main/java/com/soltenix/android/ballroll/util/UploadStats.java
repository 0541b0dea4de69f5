/*
 * Holds game counters and record values waiting to be uploaded, and writes them to App.prefs
 * through RecordStore and the preferences editor.
 */
package com.soltenix.android.ballroll.util;

import android.content.SharedPreferences;

import com.soltenix.android.ballroll.engine.App;

/**
 * Game statistics pending next upload.
 */
public class UploadStats {
    public int ballsSinceUpload = 0;
    public int goldSinceUpload = 0;
    public int gamesSinceUpload = 0;

    public boolean hasRecordEasyMode = false;
    public int uploadedPerfectEasy = 0;
    public int uploadedPerfectHard = 0;
    public long uploadIntervalMs = 60 * 60 * 1000L; // hr
    public long retryIntervalMs = 60 * 60 * 1000L;

    /**
     * Empty only when all three counters are zero, no easy-mode record is flagged, and both
     * perfect counts are zero or below; the two interval fields play no part.
     */
    public boolean isEmpty() {
        return ballsSinceUpload == 0 && goldSinceUpload == 0
                && gamesSinceUpload == 0
                && !hasRecordEasyMode
                && uploadedPerfectEasy <= 0 && uploadedPerfectHard <= 0;
    }

    public void incrementGamesSinceUpload() {
        SharedPreferences.Editor prefsEditor = App.prefs.edit();
        // The count is read back from storage, not taken from the field, so the field is
        // overwritten with the stored value plus one; a missing key starts from 0.
        gamesSinceUpload = (int) RecordStore.getValue("games_since_upload", 0.0F, "int", App.prefs);
        gamesSinceUpload++;
        RecordStore.putValue(prefsEditor, "games_since_upload", gamesSinceUpload, "int");
        // commit writes synchronously before returning.
        prefsEditor.commit();
    }

    public void saveState() {
        SharedPreferences.Editor prefsEditor = App.prefs.edit();
        // All six values go through one editor and are committed together; the two interval fields
        // are not stored.
        RecordStore.putValue(prefsEditor, "balls_since_upload", ballsSinceUpload, "int");
        RecordStore.putValue(prefsEditor, "gold_since_upload", goldSinceUpload, "int");
        RecordStore.putValue(prefsEditor, "games_since_upload", gamesSinceUpload, "int");
        prefsEditor.putBoolean("has_record_easy_mode", hasRecordEasyMode);
        prefsEditor.putInt("uploaded_perfect_easy", uploadedPerfectEasy);
        prefsEditor.putInt("uploaded_perfect_hard", uploadedPerfectHard);
        prefsEditor.commit();
    }

}
