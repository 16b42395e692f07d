// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad service is behind it.
package com.google.android.gms.ads;

/** The callbacks of an ad; the stand-in never loads an ad, so it calls none. */
public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdClosed() {
  }
}
