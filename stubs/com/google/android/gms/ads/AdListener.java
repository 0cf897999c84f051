// Stand-in for the Google Mobile Ads SDK (not served): ad callbacks.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's other callbacks, such as onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
