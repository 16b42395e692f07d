// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad service is behind it.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that keeps the last request and never loads, so isLoaded() is false. */
public class InterstitialAd {
  public AdRequest request;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
  }

  public void loadAd(AdRequest request) {
    this.request = request;
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {
  }
}
