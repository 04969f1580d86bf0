/*
 * Shows a full-screen incoming call screen that can appear over the lock screen and turn the
 * display on, built entirely in code without a layout file. It reads the title, body and accept
 * path from the extras that CallAlert.show puts on its full-screen intent. Both buttons first
 * remove the ringing notification through CallAlert.cancel. Decline then just closes the screen.
 * Accept opens MainActivity with the path, and on a locked device it first asks the system to
 * dismiss the keyguard.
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

/**
 * The full-screen "Incoming call" screen shown over the lock screen via the notification's
 * fullScreen intent.
 */
public class CallAlertActivity extends Activity {
  static final String EXTRA_TITLE = "in.velrodor.app.CALL_TITLE";
  static final String EXTRA_BODY = "in.velrodor.app.CALL_BODY";
  static final String EXTRA_ACCEPT = "in.velrodor.app.CALL_ACCEPT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older releases get the same
    // behaviour through the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // This holds the display awake for as long as this window is visible, separately from the lock
    // screen handling above.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Any extra may be missing if the activity is started some other way. The title then falls
    // back to the call_incoming string, the body to an empty string and the accept path to "/".
    Intent incoming = getIntent();
    String title = incoming.getStringExtra(EXTRA_TITLE);
    String body = incoming.getStringExtra(EXTRA_BODY);
    String acceptPath = incoming.getStringExtra(EXTRA_ACCEPT);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    // dp converts density-independent units to whole pixels, so 28 becomes 56 px at density 2.0.
    int pad = dp(28);
    root.setPadding(pad, pad, pad, pad);
    root.setBackground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF5B1426, 0xFF14060B}));

    TextView caption = new TextView(this);
    caption.setText(R.string.call_incoming);
    caption.setTextColor(0xCCFFFFFF);
    caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    caption.setGravity(Gravity.CENTER);
    root.addView(caption);

    TextView heading = new TextView(this);
    heading.setText(title != null ? title : getString(R.string.call_incoming));
    heading.setTextColor(0xFFFFFFFF);
    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    heading.setGravity(Gravity.CENTER);
    heading.setPadding(0, dp(12), 0, 0);
    root.addView(heading);

    TextView detail = new TextView(this);
    detail.setText(body != null ? body : "");
    detail.setTextColor(0xB3FFFFFF);
    detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    detail.setGravity(Gravity.CENTER);
    detail.setPadding(0, dp(10), 0, dp(48));
    root.addView(detail);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);

    // Decline only removes the notification and closes this screen; it opens nothing in the app.
    Button decline = round(getString(R.string.call_decline), 0xFFDC2626);
    decline.setOnClickListener(
        (view) -> {
          CallAlert.cancel(this);
          finish();
        });
    Button accept = round(getString(R.string.call_accept), 0xFF10B981);
    accept.setOnClickListener(
        (view) -> {
          CallAlert.cancel(this);
          // The notification is cancelled before navigating, so the alert stops ringing even if
          // the keyguard dismissal below never succeeds.
          openInApp(acceptPath != null ? acceptPath : "/");
        });

    LinearLayout.LayoutParams choiceLayout = new LinearLayout.LayoutParams(dp(120), dp(56));
    choiceLayout.setMargins(dp(16), 0, dp(16), 0);
    row.addView(decline, choiceLayout);
    // The copy constructor gives the accept button its own params with the same size and margins,
    // so the two views do not share one mutable params object.
    row.addView(accept, new LinearLayout.LayoutParams(choiceLayout));
    root.addView(row);

    setContentView(root);
  }

  /**
   * With a corner radius of 28 dp on a button 56 dp tall, the radius is half the height, which
   * gives fully rounded pill ends.
   */
  private Button round(String label, int color) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextColor(0xFFFFFFFF);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(28));
    button.setBackground(shape);
    return button;
  }

  /** Opens the accept path in the app itself. */
  private void openInApp(String path) {
    final Runnable open =
        () -> {
          Intent intent = new Intent(this, MainActivity.class);
          intent.putExtra(JobAlert.EXTRA_PATH, path);
          intent.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK
                  | Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
          // Finishing after the start keeps this call screen from staying in the back stack behind
          // the app.
          finish();
        };

    // On a locked device, dismiss the keyguard first and open the app once that succeeds.
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // requestDismissKeyguard needs API 26. Only onDismissSucceeded is overridden, so if the user
    // cancels the unlock the app is not opened and this screen stays up. Unlocked devices and
    // older releases open right away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && keyguard != null
        && keyguard.isKeyguardLocked()) {
      keyguard.requestDismissKeyguard(
          this,
          new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
              open.run();
            }
          });
      return;
    }
    open.run();
  }

  /**
   * The result is rounded to the nearest pixel, so 12 at density 1.5 gives 18.0 and then 18.
   */
  private int dp(int value) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }
}
