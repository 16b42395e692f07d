// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad service is behind it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner's place in the layout; it keeps the last request and shows no ad. */
public class AdView extends View {
  public AdRequest request;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    this.request = request;
  }
}
