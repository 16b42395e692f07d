/*
 * Drives MainActivity under Robolectric by clicking views and sending keys, then moves the main
 * looper's clock forward so delayed shuffles, animations and ad calls run. Helpers read which cup
 * the ball is under from where it is drawn, so a test can guess right or wrong on purpose, reach a
 * score of 10 to open the share screen, and inspect the intents the activity starts. Every test
 * calls launch() first, which sets controller and activity for the other helpers. Reflection
 * reaches the activity's private ad loader so that an interstitial that counts its shows can be
 * swapped in.
 */
package com.ixritec.findredball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Indexed 0 to 2 from left to right, the same index that ballCup() returns.
   */
  private static final int[] CUPS = {R.id.cup1, R.id.cup2, R.id.cup3};
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * JUnit makes a new instance for each test, so this starts at 0 in every test.
   */
  private int shows;

  private void launch() {
    // setup() creates, starts and resumes the activity and makes its window visible, so views are
    // laid out with real sizes.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private void idle(long ms) {
    // The main looper is paused, so posted and delayed tasks run only when it is idled; this moves
    // the clock forward ms and runs every task due by then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  private void key(int keyCode) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  /** The index of the cup the ball sits under, read from where the ball is drawn. */
  private int ballCup() {
    View ball = view(R.id.ball);
    // Divides the ball's centre by a third of the cups' width and truncates. Example: cups 300
    // wide and a ball 20 wide at x 190 give a centre of 200 over 100, which is cup 2.
    return (int) ((ball.getX() + ball.getWidth() / 2f) / (view(R.id.cups).getWidth() / 3f));
  }

  /** Waits out each shuffle and taps the cup over the ball, n times. */
  private void guessRight(int n) {
    for (int i = 0; i < n; i++) {
      // After 3000 ms the cups' tags are back to 0, which is when a tap can score.
      idle(3000);
      view(CUPS[ballCup()]).performClick();
    }
  }

  /** Plays from the menu to score 10 and waits for the share screen. */
  private void reachShareScreen() {
    view(R.id.btn_start).performClick();
    guessRight(10);
    // The share screen is still hidden right after the tenth point; 900 ms lets it appear.
    idle(900);
  }

  private AdmobLoader loader() throws Exception {
    // The field is private, so it is opened through reflection.
    Field field = MainActivity.class.getDeclaredField("admobLoader");
    field.setAccessible(true);
    return (AdmobLoader) field.get(activity);
  }

  /** Puts an interstitial that is loaded and counts its shows in place of the stand-in's. */
  private void countInterstitialShows() throws Exception {
    loader().interstitial = new InterstitialAd(activity) {
      @Override
      public boolean isLoaded() {
        return true;
      }

      @Override
      public void show() {
        shows++;
      }
    };
  }

  /** From now on an intent that nothing handles fails to start; this one has a handler. */
  private void onlyStarts(Intent intent) {
    // With this on, startActivity throws ActivityNotFoundException for any intent that has no
    // resolve info.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo handler = new ResolveInfo();
    handler.activityInfo = new ActivityInfo();
    // An empty ActivityInfo is enough to make the intent resolve.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
  }

  private Intent share(int button) {
    launch();
    reachShareScreen();
    view(button).performClick();
    // Pops the oldest intent started and not yet read, so each call returns the next one.
    return shadowOf(activity).getNextStartedActivity();
  }

  private void assertSharesPicture(Intent send) {
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The stream must be a file Uri whose path names a file that was really written.
    assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    assertEquals(activity.getString(R.string.share_text) + " " + activity.getString(R.string.hash)
        + " " + activity.getString(R.string.url), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  private Intent chosen(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(activity.getString(R.string.share_title),
        chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    // The chooser carries the send intent inside EXTRA_INTENT.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void launchShowsMenuRequestsAdsAndSendsStat() throws Exception {
    BlockingQueue<String> stats = new ArrayBlockingQueue<>(1);
    // This fixed port on loopback receives the stat only if the stat address points at it, under
    // the path /stat.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    server.createContext("/stat", exchange -> {
      stats.add(exchange.getRequestURI().getQuery());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      launch();
      // The stat is sent from a background thread, so the test waits up to 10 seconds for it.
      assertEquals("app=com.ixritec.findredball", stats.poll(10, TimeUnit.SECONDS));
    } finally {
      // Stopping in finally frees the port even when the poll assertion fails.
      server.stop(0);
    }
    assertEquals(View.VISIBLE, view(R.id.menu_screen).getVisibility());
    assertEquals(0, ballCup());
    String[] testers = activity.getResources().getStringArray(R.array.testersId);
    // The banner request and the interstitial request must both carry every testersId entry, in
    // order.
    assertEquals(Arrays.asList(testers), ((AdView) view(R.id.adViewLayout)).request.testDevices);
    assertEquals(Arrays.asList(testers),
        loader().interstitial.request.testDevices);
  }

  @Test
  public void startShufflesTheBallUnderRaisedCupsThenDropsThem() {
    launch();
    view(R.id.btn_start).performClick();
    assertEquals(View.INVISIBLE, view(R.id.menu_screen).getVisibility());
    assertEquals("0", text(R.id.score));
    assertEquals("0", text(R.id.best_score));
    // A tag of 1 marks the raised cups during the shuffle; 3000 ms later every tag is 0.
    for (int cup : CUPS)
      assertEquals(1, view(cup).getTag());
    idle(3000);
    for (int cup : CUPS)
      assertEquals(0, view(cup).getTag());
    int width = view(R.id.cups).getWidth();
    View ball = view(R.id.ball);
    // Expects the ball centred in its third, with integer division. Example: width 300, ball width
    // 20 and cup 1 give 100 + 50 - 10 = 140.
    assertEquals(width / 3 * ballCup() + width / 6 - ball.getWidth() / 2, ball.getX(), 0);
  }

  @Test
  public void guessScoresTheBallsCupResetsOnAMissAndIgnoresEarlyOrRepeatedTaps() {
    launch();
    view(R.id.btn_start).performClick();
    // Taps while the cups are raised must not score.
    for (int cup : CUPS)
      view(cup).performClick();
    assertEquals("0", text(R.id.score));
    idle(3000);
    view(CUPS[ballCup()]).performClick();
    // A second tap in the same round is ignored, and so is the wrong tap after it, because the
    // score stays 1.
    view(CUPS[ballCup()]).performClick();
    view(CUPS[(ballCup() + 1) % 3]).performClick();
    assertEquals("1", text(R.id.score));
    idle(3000);
    // A miss resets the score to 0.
    view(CUPS[(ballCup() + 1) % 3]).performClick();
    assertEquals("0", text(R.id.score));
    guessRight(1);
    assertEquals("1", text(R.id.score));
  }

  @Test
  public void bestScoreIsStoredAndShownAfterTheActivityIsMadeAgain() {
    launch();
    view(R.id.btn_start).performClick();
    guessRight(2);
    idle(3000);
    // A miss after two points resets the score but keeps the best at 2.
    view(CUPS[(ballCup() + 1) % 3]).performClick();
    assertEquals("0", text(R.id.score));
    assertEquals("2", text(R.id.best_score));
    assertEquals(2, activity.getSharedPreferences("var_com.ixritec.findredball",
        Context.MODE_PRIVATE).getInt("maxScore", 0));
    // Destroying the activity and building it again checks that the best score is read back from
    // storage.
    controller.pause().stop().destroy();
    launch();
    view(R.id.btn_start).performClick();
    assertEquals("2", text(R.id.best_score));
  }

  @Test
  public void tenthPointShowsTheShareScreenThenTriesAnInterstitial() throws Exception {
    launch();
    countInterstitialShows();
    view(R.id.btn_start).performClick();
    guessRight(10);
    // Right after the tenth point both scores are already filled in, but the screen is still
    // hidden.
    assertEquals(View.INVISIBLE, view(R.id.share_screen).getVisibility());
    assertEquals("10", text(R.id.share_score));
    assertEquals("10", text(R.id.share_best_score));
    // An idle runs the cup's animation to its end, which moves the clock past both delays.
    idle(1200);
    assertEquals(View.VISIBLE, view(R.id.share_screen).getVisibility());
    assertEquals(1, shows);
  }

  @Test
  public void shareSendsThePictureAndTextThroughTheChooser() {
    Intent send = chosen(share(R.id.btn_share));
    assertSharesPicture(send);
  }

  @Test
  public void instagramSharesToThatApp() {
    Intent send = share(R.id.btn_insta);
    assertEquals("com.instagram.android", send.getPackage());
    assertSharesPicture(send);
  }

  @Test
  public void vkSharesToThatApp() {
    Intent send = share(R.id.btn_vk);
    assertEquals("com.vkontakte.android", send.getPackage());
    assertSharesPicture(send);
  }

  @Test
  public void missingAppFallsBackToTheChooser() {
    launch();
    reachShareScreen();
    // Only the chooser resolves, so the direct start to the app's package fails.
    onlyStarts(new Intent(Intent.ACTION_CHOOSER));
    view(R.id.btn_insta).performClick();
    Intent send = chosen(shadowOf(activity).getNextStartedActivity());
    // The intent inside the chooser has no package set.
    assertEquals(null, send.getPackage());
    assertSharesPicture(send);
  }

  @Test
  public void saveWritesTheSharePictureWhereTheGalleryShowsIt() {
    launch();
    reachShareScreen();
    view(R.id.btn_save).performClick();
    File[] saved = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), activity.getString(R.string.folder)).listFiles();
    // Exactly one file is expected, because external storage starts empty in each test.
    assertEquals(1, saved.length);
    Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
    // The picture has the same size as share_res.
    assertEquals(view(R.id.share_res).getWidth(), picture.getWidth());
    assertEquals(view(R.id.share_res).getHeight(), picture.getHeight());
    assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
        shadowOf(activity).getBroadcastIntents().get(0).getAction());
  }

  @Test
  public void leavingTheShareScreenStartsTheNextRound() {
    launch();
    reachShareScreen();
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(View.INVISIBLE, view(R.id.share_screen).getVisibility());
    // Back on the share screen starts a new round with raised cups.
    assertEquals(1, view(R.id.cup1).getTag());
    guessRight(10);
    idle(900);
    view(R.id.btn_back2).performClick();
    assertEquals(View.INVISIBLE, view(R.id.share_screen).getVisibility());
    assertEquals(1, view(R.id.cup1).getTag());
    // Leaving the share screen with its button does not finish the activity.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backShowsTheMenuThenLeavesAndTheMenuKeyDoesNothing() {
    launch();
    view(R.id.btn_start).performClick();
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(View.VISIBLE, view(R.id.menu_screen).getVisibility());
    view(R.id.btn_start).performClick();
    view(R.id.btn_back).performClick();
    assertEquals(View.VISIBLE, view(R.id.menu_screen).getVisibility());
    key(KeyEvent.KEYCODE_MENU);
    assertFalse(activity.isFinishing());
    key(KeyEvent.KEYCODE_BACK);
    // Back on the menu finishes the activity.
    assertTrue(activity.isFinishing());
    controller.pause().stop().destroy();
    idle(100);
    // After destroy, no task may be left scheduled on the main looper.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void moreGamesOpensTheStoreOrTheWebStore() {
    launch();
    view(R.id.btn_more).performClick();
    // No handler check is on yet, so the store intent starts.
    assertEquals("market://search?q=pub:SampleStudio",
        shadowOf(activity).getNextStartedActivity().getDataString());
    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio"));
    // Once only the web intent resolves, starting the store intent fails and the web address is
    // opened.
    onlyStarts(web);
    view(R.id.btn_more).performClick();
    assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void pauseCancelsThePendingInterstitial() throws Exception {
    launch();
    countInterstitialShows();
    // Pausing before the 300 ms delay passes must cancel the show, so shows stays 0.
    loader().showInterstitial(300);
    controller.pause();
    idle(1000);
    assertEquals(0, shows);
  }
}
