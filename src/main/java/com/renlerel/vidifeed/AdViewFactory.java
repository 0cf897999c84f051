/*
 * Builds a medium-rectangle banner ad view from either Google AdMob or Facebook Audience Network
 * and starts its load before returning it. createAdView always uses AdMob when tryAdmob is true;
 * otherwise a coin flip picks the network. On a failed load, either builder collapses the view and
 * tags it "-1", so holders of the view can tell an empty ad slot by its tag. Both builders
 * register test devices before requesting an ad.
 */
package com.renlerel.vidifeed;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class AdViewFactory {
    static View createAdView(Context context, boolean tryAdmob) {
        if (tryAdmob) {
            return createAdMobView(context);
        } else {
            // A fresh Random gives a 50/50 split, so over many calls with tryAdmob false, about
            // half the views come from each network.
            boolean useAdmob = new Random().nextBoolean();
            if (useAdmob) {
                return createAdMobView(context);
            }
            return createFacebookView(context);
        }
    }

    private static View createAdMobView(Context context) {
        final AdView adView = new AdView(context);
        // MEDIUM_RECTANGLE is AdMob's 300x250 size, which matches the 250-pixel-high rectangle
        // used for the Facebook view.
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(AdConfig.admobNativeId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                // GONE removes the view from layout, so a failed ad leaves no blank gap in its
                // container.
                adView.setVisibility(View.GONE);
                adView.setTag("-1");
                Log.d("dp", "ad failed=" + error);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("dp", "ad loaded");
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdConfig.admobTestDeviceId)
                .addTestDevice("ed3e8d98-d93d-471e-b3da-b72a9de4b35a")
                .build();
        // Loading runs asynchronously, so the view is returned before any ad arrives, and the
        // listener above may change it later.
        adView.loadAd(adRequest);
        return adView;
    }

    private static View createFacebookView(Context context) {
        AdSettings.addTestDevice(AdConfig.facebookTestDeviceId);
        AdSettings.addTestDevice("74B02EC4B081DCE6E055B68CB3AA5E53");
        final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, AdConfig.facebookNativeId, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        adView.loadAd();
        adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // This matches the AdMob failure handling: collapse the view and mark it with the
                // tag "-1".
                adView.setVisibility(View.GONE);
                adView.setTag("-1");
                Log.d("adv", "rect fail");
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
        });
        return adView;
    }


}
