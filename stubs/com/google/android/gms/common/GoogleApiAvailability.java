// Stand-in for Play services' availability check: answers the code in `result` (SUCCESS unless a test sets it).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

	public static int result = ConnectionResult.SUCCESS;

	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return result;
	}

	public boolean isUserResolvableError(int errorCode) {
		// Always false, unlike Play services, which counts errors such as a missing install as
		// resolvable.
		return false;
	}

	/** There is no resolution screen here, so the caller shows its own message. */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		return null;
	}
}
