package com.soltenix.android.ballroll.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.soltenix.android.ballroll.engine.App;

import java.util.Locale;
import java.util.TimeZone;

public class NetworkUtils {

    /**
     * Matching is case-insensitive and covers every listed code, including ones outside the EU.
     */
    private enum CountryCode {
        AT,
        BE,
        BG,
        HR,
        CY,
        CZ,
        DK,
        EE,
        FI,
        FR,
        DE,
        GR,
        HU,
        IE,
        IT,
        LV,
        LT,
        LU,
        MT,
        NL,
        PL,
        PT,
        RO,
        SK,
        SI,
        ES,
        SE,
        GB,
        GF,
        PF,
        TF,
        EL,
        UK,
        ME,
        IS,
        AL,
        RS,
        TR,
        MK;

        public static boolean isCountryCode(String cc)
        {
            boolean success = false;

            for (CountryCode value : CountryCode.values()) {
                if (value.name().equalsIgnoreCase(cc)) {
                    success = true;
                    break;
                }
            }

            return success;
        }
    }

    /**
     * True if any of the three checks says EU; each check also counts a failure as EU.
     */
    public static boolean isInEuropeanUnion(Context context) {
        return isInEuropeanUnionSim(context)
               || isInEuropeanUnionNetwork(context)
               || isInEuropeanUnionTimeZone();
    }

    private static boolean isInEuropeanUnionSim(Context context) {
        boolean inEU = false;

        TelephonyManager tm;

        boolean exceptioned = false;
        // check sim for country code and work out if that is in EU
        try {
            tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCc = tm.getSimCountryIso();

            // Only a two-letter code is tested. An empty or missing code leaves this check false.
            if (simCc != null && simCc.length() == 2) { // SIM country code is available
                inEU = CountryCode.isCountryCode(simCc.toUpperCase(Locale.ENGLISH));
            }

        } catch (Exception e) {
            exceptioned = true;
        }

        return exceptioned || inEU;
    }

    private static boolean isInEuropeanUnionNetwork(Context context) {

        boolean inEU = false;
        TelephonyManager tm;
        boolean exceptioned = false;

        // check network for country code and work out if that is in EU
        try{
            tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // CDMA and no-radio devices skip the network check and rely on the other two.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA &&
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

                final String networkCc = tm.getNetworkCountryIso();

                if (networkCc != null && networkCc.length() == 2) {
                    inEU = CountryCode.isCountryCode(networkCc.toUpperCase(Locale.ENGLISH));
                }
            }
        } catch (Exception e) {
            exceptioned = true;
        }

        return exceptioned || inEU;
    }

    private static  boolean isInEuropeanUnionTimeZone() {

        boolean exceptioned = false;
        boolean inEU        = true; // assume it is EU till opposite is proven

        // check time zone and see if that contains euro
        try {
            final String tz = TimeZone.getDefault().getID().toLowerCase(Locale.ENGLISH);

            // Short ids such as "UTC", "GMT" or "Etc/UTC" count as EU; regional ids, short ones
            // such as "Asia/Baku" too, only count when they contain "euro".
            if (tz.length() < 10 && (!tz.contains("/") || tz.startsWith("etc/"))) { // real time zones have something like asia/kolkata
                inEU = true; // assume it's Europe
            } else if (tz.contains("euro")) {  // Europe/Paris etc
                inEU = true;
            } else {
                inEU = false;
            }

        } catch (Exception e) {
            exceptioned = true;
        }

        return exceptioned || inEU;
    }

    public static boolean isNetworkAvailable() {

        boolean networkActive = false;

        try {
            Context ctx = App.getContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info =  connectivityManager.getActiveNetworkInfo();
            // No active network, or any failure, gives false.
            networkActive = info != null ? info.isConnected() : false;

        } catch (Throwable e) {
            // just ignore
            Logger.errorWithThrowable("", "", e);
        }

        return networkActive;
    }
    
	public static String errorMessage(int errorCode) {
		
		// Codes other than 0 to 3 return an empty string.
		String errorDescription = "";

		// ad request error codes
		switch (errorCode) {
			case 0:

				errorDescription = "Internal error";
				break;

			case 1:

				errorDescription = "Invalid request";
				break;

			case 2:

				errorDescription = "Network Error";
				break;

			case 3:

				errorDescription = "No fill";
				break;
		}
	
		return errorDescription;
	}
}
