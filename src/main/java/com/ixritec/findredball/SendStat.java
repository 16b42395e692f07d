package com.ixritec.findredball;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one launch stat naming the app to the address of the string stat_url.
 */
public class SendStat {
  private final String address;

  public SendStat(Context context) {
    address = context.getString(R.string.stat_url) + "?app=" + context.getPackageName();
  }

  public void requestData() {
    // Off the main thread; a failure is dropped so the game never waits for the stat.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
          InputStream in = conn.getInputStream();
          while (in.read() != -1) {
          }
          in.close();
          conn.disconnect();
        } catch (Exception e) {
        }
      }
    }).start();
  }
}
