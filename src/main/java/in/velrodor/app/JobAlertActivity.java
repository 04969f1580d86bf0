/*
 * Shows a job offer over the lock screen, lighting up and keeping on the screen, with a heading,
 * body text and two buttons. The title, body, booking id and notification tag arrive as intent
 * extras set by JobAlert's full-screen intent. Accept stops the alert, clears the card and offer
 * notifications, and opens the accept path in MainActivity, asking for unlock first on a locked
 * device. Later only silences the ringing and closes this screen.
 */
package in.velrodor.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

/** The lock-screen face of a job offer, raised by the notification's full-screen intent. Built in code from plain views. */
public class JobAlertActivity extends Activity {

  /**
   * getStringExtra returns null for any extra that is absent, so each use below falls back or
   * skips on null.
   */
  static final String EXTRA_TITLE = "in.velrodor.app.TITLE";
  static final String EXTRA_BODY = "in.velrodor.app.BODY";
  static final String EXTRA_BOOKING = "in.velrodor.app.BOOKING";
  static final String EXTRA_TAG = "in.velrodor.app.TAG";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 27+ has dedicated calls for showing over the keyguard and waking the screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // Keep the screen on while the offer is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent source = getIntent();
    String title = source.getStringExtra(EXTRA_TITLE);
    String body = source.getStringExtra(EXTRA_BODY);
    String bookingId = source.getStringExtra(EXTRA_BOOKING);
    String tag = source.getStringExtra(EXTRA_TAG);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    int pad = dp(28);
    root.setPadding(pad, pad, pad, pad);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFFFFFFF);
    root.setBackground(background);

    TextView heading = new TextView(this);
    // Only null falls back to the resource title; an empty title is shown as is.
    heading.setText("🔔 " + (title == null ? getString(R.string.job_popup_title) : title));
    heading.setTextColor(getColor(R.color.velrodor_brand));
    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setGravity(Gravity.CENTER);
    root.addView(heading);

    TextView text = new TextView(this);
    text.setText(body == null ? "" : body);
    text.setTextColor(0xFF2B1630);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    text.setGravity(Gravity.CENTER);
    text.setPadding(0, dp(14), 0, dp(24));
    root.addView(text);

    Button accept = new Button(this);
    accept.setText(R.string.job_popup_accept);
    accept.setTextColor(0xFFFFFFFF);
    accept.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(getColor(R.color.velrodor_brand));
    pill.setCornerRadius(dp(16));
    accept.setBackground(pill);
    accept.setOnClickListener(view -> {
      // removeCard stops the ringing and vibration, takes down any overlay card and cancels every
      // notification with NOTIFICATION_ID; the tagged cancel then targets this offer's own
      // notification.
      JobAlert.removeCard(this);
      if (tag != null) {
        NotificationManagerCompat.from(this).cancel(tag, JobAlert.NOTIFICATION_ID);
      }
      // Without a booking id the offer list opens instead; with "B 1" the path becomes
      // "/partner/offers/?accept=B%201" through Uri.encode.
      openInApp(bookingId == null ? "/partner/offers/" : JobAlert.acceptPath(bookingId));
    });
    root.addView(accept, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

    Button snooze = new Button(this);
    snooze.setText(R.string.job_popup_later);
    snooze.setOnClickListener(view -> {
      // The notification and any card stay in place, so the offer can still be accepted from
      // there.
      JobAlert.stopRing(this);
      finish();
    });
    LinearLayout.LayoutParams snoozeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    snoozeParams.topMargin = dp(12);
    root.addView(snooze, snoozeParams);

    setContentView(root);
  }

  private void openInApp(String path) {
    Runnable open = () -> {
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra(JobAlert.EXTRA_PATH, path);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The flags match JobAlert's own intent, so an existing MainActivity receives the path
      // through onNewIntent rather than a second copy starting.
      startActivity(intent);
      // Closing this screen after starting the app keeps it from reappearing when the user
      // returns.
      finish();
    };

    // On a locked device, ask the user to unlock before opening the app.
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguard != null && keyguard.isKeyguardLocked()) {
      // The app opens only when the unlock succeeds; if it is cancelled or fails, this screen
      // stays as it is.
      keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissSucceeded() {
          open.run();
        }
      });
    } else {
      // Below API 26 there is no dismiss request, so the app is started at once even while locked.
      open.run();
    }
  }

  /**
   * Converts dp to whole pixels for this screen's density; dp(28) at density 2.0 gives 56.
   */
  private int dp(int value) {
    return Math.round(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }
}
