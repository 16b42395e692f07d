package com.ixritec.findredball;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that the layout inflates for the cups and their shadows.
 */
public class HImageView extends ImageView {
  public HImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
