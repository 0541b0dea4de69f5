// Stand-in for MoPub's load error codes (the stand-in ads never fail on their own, so it names none).
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
