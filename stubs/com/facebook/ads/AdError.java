// Stand-in for the Facebook Audience Network load error (the stand-in ads never fail on their own).
package com.facebook.ads;

public class AdError {

	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
