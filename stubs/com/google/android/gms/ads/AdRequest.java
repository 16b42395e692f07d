// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad service is behind it.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** An ad request: the test device ids it was built with. */
public class AdRequest {
  public final List<String> testDevices;

  private AdRequest(List<String> testDevices) {
    this.testDevices = testDevices;
  }

  public static class Builder {
    private final List<String> testDevices = new ArrayList<>();

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(new ArrayList<>(testDevices));
    }
  }
}
