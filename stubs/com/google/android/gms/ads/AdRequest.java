package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest: no ad service is reached here. A request carries
 * nothing; AdView answers every one with ERROR_CODE_NO_FILL.
 */
public final class AdRequest {

    /** The error code for "the ad service had no ad to give". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
