package com.soltenix.android.ballroll.util;

public class TimeFormatter {

    /**
     * secondsLabel is the unit label used under one minute: 42000 ms gives "42 secs", 65000 ms gives
     * "01:05".
     */
    public static String formatDuration(String secondsLabel, long totalTime) {

        // samples: "xx secs", "01:05"
        int secs = Math.round(totalTime / 1000);

        if (secs < 60) {
            return secs + " " + secondsLabel;
        } else {

            int  mins        = (int) Math.floor(secs / 60);
                 secs        = secs - (mins * 60);
            String minsStr   = mins < 10 ? "0" + mins : "" + mins;
            String secsStr   = secs < 10 ? "0" + secs : "" + secs;

            return minsStr + ":" + secsStr;
        }
    }
}
