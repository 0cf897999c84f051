package com.renlerel.vidifeed;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Banner and interstitial ads. The interstitial comes from Facebook, or from AdMob when Facebook
 * fails to load one.
 */
public class AdManager {
    Context context;
    com.facebook.ads.InterstitialAd facebookAd;
    InterstitialAd admobAd;

    public AdManager(Context context) {
        this.context = context;
    }

    public void showBanner(RelativeLayout container) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AdConfig.admobBannerId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.admobTestDeviceId).build());
    }

    public void showInterstitial(String facebookId, final String admobId) {
        facebookAd = new com.facebook.ads.InterstitialAd(context, facebookId);
        facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadAdmobInterstitial(admobId);
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }
        });
        facebookAd.loadAd();
    }

    void loadAdmobInterstitial(String admobId) {
        admobAd = new InterstitialAd(context);
        admobAd.setAdUnitId(admobId);
        admobAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                Log.d("ads", "interstitial failed=" + error);
            }
        });
        admobAd.loadAd(new AdRequest.Builder().addTestDevice(AdConfig.admobTestDeviceId).build());
    }

    /**
     * Shows the interstitial if one has loaded, and says whether it did.
     */
    public boolean showLoadedAd() {
        if (facebookAd != null && facebookAd.isAdLoaded()) {
            facebookAd.show();
            return true;
        }
        if (admobAd != null && admobAd.isLoaded()) {
            admobAd.show();
            return true;
        }
        return false;
    }
}
