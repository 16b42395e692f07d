/*
 * Loads a full-screen interstitial ad and a banner ad through the Google Mobile Ads SDK, adding
 * every test device ID listed in resources to both requests. The interstitial is reloaded each
 * time it is closed, so a later show call finds it ready again. Showing can happen at once, after
 * a one-shot delay, or (when showOnStart is set) five seconds after construction with a retry
 * every two seconds until it has loaded. onPause cancels both pending show callbacks.
 */
package com.ixritec.findredball;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {
    /**
     * Checked only by the no-argument showInterstitial(); the delayed overload and the start-up
     * retry do not read it.
     */
    private static final boolean enabled = true;
    public InterstitialAd interstitial;
    private Handler adShow = new Handler();
    private Runnable runAd = new Runnable() {
        @Override
        public void run() {
                // If the ad is not loaded yet, this runnable reposts itself, so it keeps polling
                // until an ad shows or onPause removes it.
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                } else {
                    //retry in 2 sec
                    adShow.postDelayed(this, 2000);
                }
        }
    };
    private Handler adShow2 = new Handler();
    private Runnable runAd2 = new Runnable() {
        @Override
        public void run() {
            // Unlike runAd, this runnable does not retry: if the ad is not loaded when the delay
            // ends, nothing is shown.
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    };

    /**
     * The context is cast to Activity further down, so it must be an Activity whose layout holds
     * an AdView with ad_view_id.
     */
    public AdmobLoader(Context context, int ad_view_id, boolean showOnStart) {

        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(R.string.banner_inter));

        // Create ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        String[] testers = context.getResources().getStringArray(R.array.testersId);
        for (int i = 0; i < testers.length; i++) {
            adRequestBuilder.addTestDevice(testers[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        // Begin loading your interstitial.
        interstitial.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            // Reusing the same request keeps the interstitial ready for the next show call after
            // each dismissal.
            public void onAdClosed() {
                interstitial.loadAd(adRequest);
            }
        });
        interstitial.loadAd(adRequest);
        if (showOnStart)
            adShow.postDelayed(runAd, 5000);
        AdView adView = (AdView) ((Activity) context).findViewById(ad_view_id);

        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i = 0; i < testers.length; i++) {
            adRequestBannerBuilder.addTestDevice(testers[i]);
        }
        AdRequest adRequestBanner = adRequestBannerBuilder.build();

        // If ad_view_id finds no view, adView is null and the resulting exception is swallowed
        // here, so a missing banner never stops construction.
        try {
            adView.loadAd(adRequestBanner);
        } catch (Exception e) {
        }
    }

    public void showInterstitial() {
        if (enabled)
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            }
    }

    /**
     * The delay is in milliseconds, and the ad is shown only if it is loaded by then.
     */
    public void showInterstitial(int delay) {
        adShow2.postDelayed(runAd2, delay);
    }

    /**
     * Removing these callbacks keeps a pending show from firing while the activity is paused; an
     * ad that is already loaded stays loaded.
     */
    public void onPause() {
        adShow.removeCallbacks(runAd);
        adShow2.removeCallbacks(runAd2);
    }
}
