/*
 * Launches MainActivity under Robolectric with native graphics, renders its decor view into a
 * bitmap saved as target/screen.png, and prints the tree of views that are shown, with their ids
 * and any text.
 */
package com.ixritec.findredball;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start: builds MainActivity as a phone would, draws its screen and prints what shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.getWindow().getDecorView();
    // The size comes from the laid-out decor view; createBitmap throws if either side is 0.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must already exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    print(root, "");
  }

  private static void print(View view, String indent) {
    // isShown is false when this view or any ancestor is not visible, so hidden screens and their
    // children are skipped.
    if (!view.isShown())
      return;
    // Views without an id print an empty name.
    String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
