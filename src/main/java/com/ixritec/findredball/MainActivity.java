/*
 * Runs a cups-and-ball guessing game: the ball moves between three cup positions, and the player
 * taps the cup they think hides it. Pressing start calls startGame and then startRound, which
 * lifts the cups and sets how many moves to make and the first target. On each tick, ballRun steps
 * the ball toward x; when the moves run out it drops the cups and sets ready. A tap sends openCup
 * to compare the cup with lastPos, update the score and the best score kept in SharedPreferences,
 * and lift and drop that cup. The next round then starts, except at each multiple of ten points,
 * where a share screen with an interstitial appears, and back or btn_back2 resumes play. A cup's
 * view tag is 1 while it is raised or animating and 0 once it is down.
 */
package com.ixritec.findredball;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Random;

public class MainActivity extends ShareActivity implements
    View.OnClickListener {
  private AdmobLoader admobLoader;

  /**
   * Snapshot of the share_res view taken by getResult just before each share or save action.
   */
  private Bitmap result;

  private final int AD_CNT = 2, SAD_CNT = 3;

  private SendStat WAStat;

  private String TAG = "";

  private Random rnd = new Random();

  /**
   * Set only once the shuffle has finished and the cups are down, and cleared on the first tap, so
   * each shuffle accepts one guess.
   */
  private boolean ready = false;

  private int score = 0;

  private Handler ballHdl = new Handler();

  private Runnable ballRun = new Runnable() {
    @Override
    public void run() {
      // Within one step of the target, the ball snaps onto it so it cannot overshoot and oscillate
      // around x.
      if (Math.abs(ball.getX() - x) <= rstep) {
        ball.setX(x);
        // Each finished move uses up one of remain; a random target can be the cup the ball
        // already sits under, in which case the next tick snaps at once and counts another move.
        if (remain > 0) {
          remain--;
          moveBall(rnd.nextInt(3) + 1);
        } else if (remain == 0) {
          remain = -1;
          ready = true;
          closeCup(1);
          closeCup(2);
          closeCup(3);
        }
      } else {
        // The ball moves a fixed rstep pixels per tick in the target's direction, e.g. 90 px on a
        // 900 px wide cup row.
        float mv = x > ball.getX() ? rstep : -rstep;
        ball.setX(ball.getX() + mv);
      }
      // The delay is 20 ms up to score 30, then drops 1 ms per point down to 1 ms from score 49.
      // Score 35 gives 15 ms.
      ballHdl.postDelayed(ballRun, Math.max(1, Math.min(20, 50 - score)));
    }
  };

  private LinearLayout cups;
  private ImageView ball;
  private float rstep = 0;
  /**
   * x is the target left edge in pixels, lastPos is the cup number (1 to 3) the ball is heading to
   * or resting under, and remain counts moves left in the shuffle.
   */
  private int x = 0, remain = 0, lastPos = 0;
  /**
   * Decided in openCup: false after a tenth point so the round is not restarted until the share
   * screen is dismissed.
   */
  private boolean canGo = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    initApp();
  }

  private void initApp() {
    TAG = getString(R.string.tag);

    setShareData(getString(R.string.vk_id), getString(R.string.folder));

    admobLoader = new AdmobLoader(this, R.id.adViewLayout, false);

    WAStat = new SendStat(this);
    WAStat.requestData();

    cups = (LinearLayout) findViewById(R.id.cups);
    ball = (ImageView) findViewById(R.id.ball);

    // Runs during onCreate, possibly before layout, when cups and ball may still report zero size.
    setBall(1);
    // Starts the ball loop, which runs until onDestroy. While rstep is still 0 the ball stays where
    // it is.
    ballHdl.postDelayed(ballRun, 50);

    findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    // Closing the share screen resumes play with a new round; with the menu hidden, back returns
    // to the menu; otherwise the activity handles back as usual.
    if (findViewById(R.id.share_screen).getVisibility() == View.VISIBLE) {
      findViewById(R.id.share_screen).setVisibility(View.INVISIBLE);
      startRound();
    } else if (findViewById(R.id.menu_screen).getVisibility() == View.INVISIBLE) {
      findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
    } else
      super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_back:
      findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
      break;

    // Taps on a cup are ignored until the shuffle ends and ready is set.
    case R.id.cup1:
      if (ready)
        openCup(1);
      break;
    case R.id.cup2:
      if (ready)
        openCup(2);
      break;
    case R.id.cup3:
      if (ready)
        openCup(3);
      break;

    // Each share action refreshes result first so the image shows the current score.
    case R.id.btn_share:
      getResult();
      shareImage(getString(R.string.share_title),
          getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
      break;
    case R.id.btn_insta:
      getResult();
      shareInstagram(getString(R.string.share_title),
          getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
      break;
    case R.id.btn_vk:
      getResult();
      shareVk(getString(R.string.share_title),
          getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
      break;
    case R.id.btn_save:
      getResult();
      saveToGallery(result);
      break;
    case R.id.btn_back2:
      findViewById(R.id.share_screen).setVisibility(View.INVISIBLE);
      startRound();
      break;

    // menu
    case R.id.btn_start:
      findViewById(R.id.menu_screen).setVisibility(View.INVISIBLE);
      startGame();
      break;

    case R.id.btn_more:
      // Falls back to a web search on the store when no app handles the market scheme.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://search?q=pub:SampleStudio")));
      } catch (ActivityNotFoundException anfe) {
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
      }
      break;

    default:
      break;
    }
  }

  private void getResult() {
    // The drawing cache is switched on only long enough to build the bitmap from it.
    findViewById(R.id.share_res).setDrawingCacheEnabled(true);
    result = Bitmap.createBitmap(findViewById(R.id.share_res).getDrawingCache());
    findViewById(R.id.share_res).setDrawingCacheEnabled(false);
  }

  private void startGame() {
    score = 0;
    setScore();
    setBall(rnd.nextInt(3) + 1);
    startRound();
  }

  /**
   * Lifting all cups first shows the ball before the shuffle starts; openStopCup skips a cup whose
   * tag is still 1.
   */
  private void startRound() {
    openStopCup(1);
    openStopCup(2);
    openStopCup(3);

    // The number of moves grows by one every three points: score 0 gives 5 moves, and score 10
    // gives 8.
    remain = score / 3 + 5;
    moveBall(rnd.nextInt(3) + 1);

    // Set after the first target, which is safe because ballRun only reads it on a later tick of
    // the same main thread.
    rstep = cups.getWidth() / 10;

    ready = false;
  }

  private void moveBall(int id) {
    lastPos = id;
    // Centres the ball in cup id's third of the row: width 900, id 2, ball width 100 gives 300 +
    // 150 - 50 = 400. Only the target is set here; ballRun does the moving.
    x = cups.getWidth() / 3 * (id - 1) + cups.getWidth() / 6 - ball.getWidth() / 2;

    ball.setVisibility(View.VISIBLE);
  }

  private void setBall(int id) {
    lastPos = id;
    x = cups.getWidth() / 3 * (id - 1) + cups.getWidth() / 6 - ball.getWidth() / 2;

    ball.setX(x);
    // Unlike moveBall, the ball is placed at once, at 60% of the cup row's height.
    ball.setY(cups.getHeight() * 0.6f);

    ball.setVisibility(View.VISIBLE);
  }

  private void openCup(final int cupNum) {
    int cupRes, id_shadow;
    switch (cupNum) {
    case 1:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    case 2:
      cupRes = R.id.cup2;
      id_shadow = R.id.cup2_shadow;
      break;
    case 3:
      cupRes = R.id.cup3;
      id_shadow = R.id.cup3_shadow;
      break;
    default:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    }
    final HImageView cup = (HImageView) findViewById(cupRes);
    final ImageView cup_shadow = (HImageView) findViewById(id_shadow);
    // A tag of 1 means the cup is already raised or animating, so repeated taps cannot start a
    // second animation or score twice.
    if (!(cup.getTag() == (Integer) 1)) {
      canGo = false;
      // One guess a round: the next round's shuffle allows taps again.
      ready = false;

      // lastPos holds the cup the final shuffle move ended on, which is where the ball is.
      if (lastPos == cupNum) {
        score++;

        YoYo.with(Techniques.Tada).duration(300).playOn(findViewById(R.id.score));
        setScore();
        
        // At every tenth point, canGo stays false, so downAnim's end does not start a round and
        // play waits on the share screen.
        if (score % 10 == 0)
          showShareScreen();
        else
          canGo = true;
      } else {
        // A wrong guess resets the streak to zero, and play continues.
        score = 0;
        setScore();

        canGo = true;
      }

      cup.setTag(1);

      // The cup rises by a third of its height while its shadow shrinks to 70% around a pivot 20%
      // across and halfway down its own box.
      TranslateAnimation upAnim = new TranslateAnimation(0, 0, 0, -cup.getHeight() / 3);
      upAnim.setDuration(500);
      upAnim.setFillAfter(true);

      ScaleAnimation upSAnim = new ScaleAnimation(1, 0.7f, 1, 0.7f,
          Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f);
      upSAnim.setDuration(500);
      upSAnim.setFillAfter(true);

      final TranslateAnimation downAnim = new TranslateAnimation(0, 0, -cup.getHeight() / 3, 0);
      downAnim.setDuration(500);
      downAnim.setFillAfter(true);

      final ScaleAnimation downSAnim = new ScaleAnimation(0.7f, 1, 0.7f, 1,
          Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f);
      downSAnim.setDuration(500);
      downSAnim.setFillAfter(true);

      upAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // Chains the 500 ms lift into a 500 ms drop, so a guess takes about one second in total.
        @Override
        public void onAnimationEnd(Animation animation) {
          cup.startAnimation(downAnim);

          cup_shadow.clearAnimation();
          cup_shadow.startAnimation(downSAnim);
        }
      });

      downAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          cup.clearAnimation();
          cup_shadow.clearAnimation();

          // The tag goes back to 0 before startRound, because its openStopCup calls lift only cups
          // whose tag is not 1.
          cup.setTag(0);
          
          if (canGo)
            startRound();
        }
      });

      cup.clearAnimation();
      cup.startAnimation(upAnim);

      cup_shadow.clearAnimation();
      cup_shadow.startAnimation(upSAnim);
    }
  }

  /**
   * Same lift as openCup but without a drop or scoring, so cups stay raised while the ball is
   * shuffled.
   */
  private void openStopCup(final int id) {
    int cupRes, id_shadow;
    switch (id) {
    case 1:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    case 2:
      cupRes = R.id.cup2;
      id_shadow = R.id.cup2_shadow;
      break;
    case 3:
      cupRes = R.id.cup3;
      id_shadow = R.id.cup3_shadow;
      break;
    default:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    }
    final HImageView cup = (HImageView) findViewById(cupRes);
    final ImageView cup_shadow = (HImageView) findViewById(id_shadow);
    // Raising sets the tag to 1 at once, and it stays 1 until closeCup's drop ends.
    if (!(cup.getTag() == (Integer) 1)) {
      cup.setTag(1);

      TranslateAnimation upAnim = new TranslateAnimation(0, 0, 0, -cup.getHeight() / 3);
      upAnim.setDuration(500);
      upAnim.setFillAfter(true);

      ScaleAnimation upSAnim = new ScaleAnimation(1, 0.7f, 1, 0.7f,
          Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f);
      upSAnim.setDuration(500);
      upSAnim.setFillAfter(true);

      cup.clearAnimation();
      cup.startAnimation(upAnim);

      cup_shadow.clearAnimation();
      cup_shadow.startAnimation(upSAnim);
    }
  }

  /**
   * Drops a raised cup in 50 ms at the end of a shuffle; cups already tagged 0 are skipped.
   */
  private void closeCup(final int id) {
    int cupRes, id_shadow;
    switch (id) {
    case 1:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    case 2:
      cupRes = R.id.cup2;
      id_shadow = R.id.cup2_shadow;
      break;
    case 3:
      cupRes = R.id.cup3;
      id_shadow = R.id.cup3_shadow;
      break;
    default:
      cupRes = R.id.cup1;
      id_shadow = R.id.cup1_shadow;
      break;
    }
    final HImageView cup = (HImageView) findViewById(cupRes);
    final ImageView cup_shadow = (HImageView) findViewById(id_shadow);
    if (!(cup.getTag() == (Integer) 0)) {
      TranslateAnimation downAnim = new TranslateAnimation(0, 0, -cup.getHeight() / 3, 0);
      downAnim.setDuration(50);
      downAnim.setFillAfter(true);

      ScaleAnimation downSAnim = new ScaleAnimation(0.7f, 1, 0.7f, 1,
          Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f);
      downSAnim.setDuration(50);
      downSAnim.setFillAfter(true);

      downAnim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // A tap during this 50 ms drop still finds the tag at 1 and is ignored, even though
          // ready is already true.
          cup.setTag(0);
        }
      });

      cup.clearAnimation();
      cup.startAnimation(downAnim);

      cup_shadow.clearAnimation();
      cup_shadow.startAnimation(downSAnim);
    }
  }
  
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // The menu key is consumed so it does nothing in this activity.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    admobLoader.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the endless ball loop and any pending share-screen reveal so neither runs on a
    // destroyed activity.
    ballHdl.removeCallbacks(ballRun);
    shareHdl.removeCallbacks(shareRun);
  }

  private SharedPreferences sPref;

  /**
   * Updates the stored best score before showing both values, and plays the animation only when
   * the best is beaten.
   */
  private void setScore() {
    int maxScore = getVar("maxScore");
    if (maxScore < score) {
      maxScore = score;
      setVar("maxScore", maxScore);
      
      YoYo.with(Techniques.Tada).duration(300).playOn(findViewById(R.id.best_score));
    }
    
    ((TextView) findViewById(R.id.score)).setText(score + "");
    ((TextView) findViewById(R.id.best_score)).setText(maxScore + "");
  }

  /**
   * Returns 0 when the key is absent or the preferences cannot be read.
   */
  private int getVar(final String key) {
    int i = 0;
    try {
      sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
      i = sPref.getInt(key, 0);
    } catch (Exception e) {
    }

    return i;
  }

  private void setVar(final String key, final int val) {
    try {
      sPref = getSharedPreferences("var_" + getPackageName(), MODE_PRIVATE);
      SharedPreferences.Editor ed = sPref.edit();
      ed.putInt(key, val);
      // commit writes synchronously on the calling thread and its result is not checked.
      ed.commit();
    } catch (Exception e) {
    }
  }

  private Handler shareHdl = new Handler();

  private Runnable shareRun = new Runnable() {
    @Override
    public void run() {
      // The interstitial is requested 300 ms after the share screen appears and shows only if it
      // has loaded by then.
      admobLoader.showInterstitial(300);
      findViewById(R.id.share_screen).setVisibility(View.VISIBLE);
      YoYo.with(Techniques.Landing).duration(500).playOn(findViewById(R.id.share_screen));
    }
  };

  private void showShareScreen() {
    int maxScore = getVar("maxScore");
    if (maxScore < score) {
      maxScore = score;
      setVar("maxScore", maxScore);
    }

    // Removing any pending reveal first keeps repeated calls down to a single reveal.
    shareHdl.removeCallbacks(shareRun);
    shareHdl.postDelayed(shareRun, 900);

    ((TextView) findViewById(R.id.share_score)).setText(score + "");
    ((TextView) findViewById(R.id.share_best_score)).setText(maxScore + "");

    // The screen stays hidden while its score fields are filled, until shareRun reveals it 900 ms
    // later during the cup animation.
    findViewById(R.id.share_screen).setVisibility(View.INVISIBLE);
  }

} // end activity
