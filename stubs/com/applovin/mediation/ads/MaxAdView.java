/*
 * Stand-in for AppLovin's MAX banner view. The AppLovin SDK is an ad service's client and is not
 * rebuilt here: this is an empty FrameLayout that activity_main can inflate, with the one member the
 * app calls. It loads no ad and reaches no server.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * loadAd is empty here; the real one requests an ad.
 */
public class MaxAdView extends FrameLayout {
  public MaxAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Loads nothing: no ad service stands behind this stand-in. */
  public void loadAd() {
  }
}
