package com.ixritec.findredball;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the score picture where the gallery shows it and shares it with text, hashtag and url.
 */
public class ShareActivity extends Activity {
  private String vkId, folder;

  public void setShareData(final String vkId, final String folder) {
    this.vkId = vkId;
    this.folder = folder;
  }

  public void saveToGallery(final Bitmap bitmap) {
    if (saveImage(bitmap) != null)
      Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
  }

  public void shareImage(String title, String text, String hash, String url, Bitmap bitmap) {
    share(null, title, text, hash, url, bitmap);
  }

  public void shareInstagram(String title, String text, String hash, String url, Bitmap bitmap) {
    share("com.instagram.android", title, text, hash, url, bitmap);
  }

  public void shareVk(String title, String text, String hash, String url, Bitmap bitmap) {
    share("com.vkontakte.android", title, text, hash, url, bitmap);
  }

  /**
   * Writes the picture as a PNG into Pictures/folder and tells the media scanner. Returns null when
   * it can't be written.
   */
  private File saveImage(final Bitmap bitmap) {
    try {
      File dir = new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES), folder);
      dir.mkdirs();
      File file = new File(dir, "score_" + System.currentTimeMillis() + ".png");
      FileOutputStream out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
      return file;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sends the picture to the app of package pkg, or through the chooser when pkg is null or that
   * app is missing.
   */
  private void share(String pkg, String title, String text, String hash, String url,
      Bitmap bitmap) {
    File file = saveImage(bitmap);
    if (file == null)
      return;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("image/png");
    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    intent.putExtra(Intent.EXTRA_TEXT, text + " " + hash + " " + url);
    if (pkg != null) {
      try {
        startActivity(new Intent(intent).setPackage(pkg));
        return;
      } catch (ActivityNotFoundException anfe) {
      }
    }
    startActivity(Intent.createChooser(intent, title));
  }
}
