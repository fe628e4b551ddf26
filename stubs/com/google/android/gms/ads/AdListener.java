package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: what an AdView reports its ad load to. Both methods
 * do nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
