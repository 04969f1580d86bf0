package in.velrodor.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/** Alerts the partner to a job offer: a looping vibration with the alarm stream turned up, a notification whose full-screen
 *  intent raises {@link JobAlertActivity} over the lock screen, and, when the app is not on screen and may draw over other
 *  apps, a floating card. */
final class JobAlert {

  private JobAlert() {}

  /**
   * Every offer notification shares this id and differs only by tag, so cancelNotices can find
   * them all by id alone.
   */
  static final int NOTIFICATION_ID = 4101;

  /** Intent extra carrying the in-app path to open. */
  static final String EXTRA_PATH = "in.velrodor.app.PATH";

  /** How long the offer notification stays before it times out. */
  private static final long NOTICE_MS = 5 * 60_000L;

  /** When the ringing is stopped. The repeating waveform never ends on its own. */
  private static final long RING_MS = 30_000L;

  /** How long an unused card stays on screen. */
  private static final long CARD_MS = 60_000L;

  /**
   * The card window, the timed card removal and the timed ring stop all run on the main looper.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** Four one-second buzzes with short gaps and a longer pause, repeated from the start. */
  private static final long[] STRONG_BUZZ = {0, 1000, 250, 1000, 250, 1000, 250, 1000, 600};

  /**
   * The booking id is URL-encoded, so a '&' or '#' in it stays inside the accept value instead of
   * adding parameters or ending the query.
   */
  static String acceptPath(String bookingId) {
    return "/partner/offers/?accept=" + Uri.encode(bookingId);
  }

  /** The card is one window at a time: an offer replacing the one still on screen takes its place rather than stacking above it. */
  private static View card;
  /**
   * Tag of the offer whose card is on screen, or null when none is; the card's timeout checks it
   * before removing anything.
   */
  private static String cardTag;

  /**
   * Alarm volume from before the current ringing; null when there is nothing to restore. Offers
   * may ring on any thread, so ringLoud and stopRing hold the class lock while they use it.
   */
  private static Integer savedAlarmVolume;
  /**
   * Always an application context, so the pending stop does not hold on to an activity or service.
   */
  private static Context stopRingContext;
  /**
   * One shared instance, so removeCallbacks can find and cancel the stop that is already pending.
   */
  private static final Runnable STOP_RING = () -> stopRing(stopRingContext);

  /** Can this app cover other apps. */
  static boolean canDrawOverApps(Context context) {
    return Settings.canDrawOverlays(context);
  }

  /**
   * Does nothing without a booking id. Ringing and the notification happen even while the app is
   * on screen; only the card is skipped.
   */
  static void show(Context context, Map<String, String> data) {
    String bookingId = data.get("bookingId");
    if (bookingId == null || bookingId.isEmpty()) {
      return;
    }

    // An empty value counts as missing. The default tag "offer-<bookingId>" makes a repeated offer
    // for one booking replace its earlier notification.
    String title = orDefault(data.get("title"), context.getString(R.string.job_popup_title));
    String body = orDefault(data.get("body"), "");
    String tag = orDefault(data.get("tag"), "offer-" + bookingId);

    ringLoud(context);
    notice(context, title, body, tag, bookingId);

    // The card only covers other apps; with the app on screen it is not needed.
    if (MainActivity.isOnScreen()) {
      return;
    }
    if (canDrawOverApps(context)) {
      // Posted so the card's views and window are created on the main thread, whatever thread
      // calls show.
      MAIN.post(() -> showCard(context, title, body, tag, bookingId));
    }
  }

  /**
   * The tag and NOTIFICATION_ID pair names this offer's notification; a second post under the same
   * tag replaces it.
   */
  private static void notice(Context context, String title, String body, String tag, String bookingId) {
    NotificationCompat.Builder notice = new NotificationCompat.Builder(context, NotificationChannels.JOB_ALERTS)
      .setSmallIcon(R.drawable.ic_stat_velrodor)
      .setColor(context.getColor(R.color.velrodor_brand))
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setTimeoutAfter(NOTICE_MS)
      .setContentIntent(open(context, "/partner/offers/", 0, bookingId))
      .setFullScreenIntent(lockScreen(context, title, body, tag, bookingId), true)
      // Accept straight from the notification.
      .addAction(0, context.getString(R.string.job_popup_accept), open(context, acceptPath(bookingId), 1, bookingId));

    try {
      NotificationManagerCompat.from(context).notify(tag, NOTIFICATION_ID, notice.build());
    } catch (SecurityException ignored) {
      // Notification permission revoked.
    }
  }

  /**
   * Runs on the main thread. It replaces any card already shown, so there is only one card window.
   */
  private static void showCard(Context context, String title, String body, String tag, String bookingId) {
    WindowManager windows = context.getSystemService(WindowManager.class);
    if (windows == null) {
      return;
    }
    removeCardView(context);

    LinearLayout panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(context, 18);
    panel.setPadding(pad, pad, pad, dp(context, 12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFFFFFFFF);
    background.setCornerRadius(dp(context, 20));
    background.setStroke(dp(context, 2), context.getColor(R.color.velrodor_brand));
    panel.setBackground(background);
    panel.setElevation(dp(context, 12));

    TextView heading = new TextView(context);
    heading.setText("🔔 " + title);
    heading.setTextColor(context.getColor(R.color.velrodor_brand));
    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    heading.setTypeface(Typeface.DEFAULT_BOLD);
    panel.addView(heading);

    TextView text = new TextView(context);
    text.setText(body);
    text.setTextColor(0xFF2B1630);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    text.setPadding(0, dp(context, 6), 0, dp(context, 10));
    panel.addView(text);

    LinearLayout actions = new LinearLayout(context);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.END);

    Button later = new Button(context);
    later.setText(R.string.job_popup_later);
    // Later dismisses fully: the ringing stops, the card goes and every offer notification is
    // cancelled.
    later.setOnClickListener(view -> removeCard(context));

    Button accept = new Button(context);
    accept.setText(R.string.job_popup_accept);
    accept.setTextColor(0xFFFFFFFF);
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(context.getColor(R.color.velrodor_brand));
    pill.setCornerRadius(dp(context, 12));
    accept.setBackground(pill);
    accept.setPadding(dp(context, 22), 0, dp(context, 22), 0);
    accept.setOnClickListener(view -> {
      removeCard(context);
      NotificationManagerCompat.from(context).cancel(tag, NOTIFICATION_ID);
      context.startActivity(intent(context, acceptPath(bookingId)));
    });

    actions.addView(later);
    LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    acceptParams.setMarginStart(dp(context, 10));
    actions.addView(accept, acceptParams);
    panel.addView(actions);

    // A tap on the card outside its buttons opens the offers list, not the accept path.
    panel.setOnClickListener(view -> {
      removeCard(context);
      context.startActivity(intent(context, "/partner/offers/"));
    });

    // From API 26, overlays must use TYPE_APPLICATION_OVERLAY; TYPE_PHONE is the older overlay
    // type.
    int layer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;
    // Not focusable, so the keyboard and back key stay with the app underneath, while taps on the
    // card still reach it.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      layer,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP;
    params.x = 0;
    params.y = dp(context, 32);
    // A fraction of the screen width on each side: 3% of 1080 px is about 32 px.
    params.horizontalMargin = 0.03f;

    // Overlay permission can be withdrawn between the check and this post. If the add fails, no
    // card is recorded and no timeout is set.
    try {
      windows.addView(panel, params);
    } catch (RuntimeException ignored) {
      return;
    }
    card = panel;
    cardTag = tag;
    // Removes only this card while it still carries this tag; a card put up by a later offer, even
    // one with the same tag, is left in place.
    MAIN.postDelayed(() -> {
      if (tag.equals(cardTag) && card == panel) {
        removeCardView(context);
      }
    }, CARD_MS);
  }

  /**
   * Each call restarts the 30-second ring window. The vibration loops until STOP_RING or stopRing
   * cancels it.
   */
  private static synchronized void ringLoud(Context context) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (audio != null) {
      try {
        // Saved only when nothing is saved yet, so an offer arriving mid-ring does not record the
        // raised maximum as the volume to restore.
        if (savedAlarmVolume == null) {
          savedAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        // Raised to full; the previous value is restored by stopRing.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
      } catch (SecurityException ignored) {
        // Do Not Disturb refuses the change.
      }
    }

    Vibrator vibrator = vibrator(context);
    if (vibrator != null && vibrator.hasVibrator()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Repeat index 0 loops the whole pattern. One cycle lasts
        // 0+1000+250+1000+250+1000+250+1000+600 = 5350 ms, about five and a half cycles in
        // RING_MS.
        vibrator.vibrate(VibrationEffect.createWaveform(STRONG_BUZZ, 0));
      } else {
        // Deprecated and still correct below 26: repeat index 0 means "from the start, forever".
        vibrator.vibrate(STRONG_BUZZ, 0);
      }
    }

    // The earlier offer's pending stop is dropped, so the 30 seconds count from the newest offer.
    MAIN.removeCallbacks(STOP_RING);
    stopRingContext = context.getApplicationContext();
    MAIN.postDelayed(STOP_RING, RING_MS);
  }

  /**
   * With nothing saved, the alarm volume is left as it is. The vibration is cancelled either way.
   */
  static synchronized void stopRing(Context context) {
    if (context == null) {
      return;
    }
    Vibrator vibrator = vibrator(context);
    if (vibrator != null) {
      vibrator.cancel();
    }
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (audio != null && savedAlarmVolume != null) {
      try {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
      } catch (SecurityException ignored) {
      }
    }
    // Cleared even when the restore was refused, so the next ring saves the volume afresh.
    savedAlarmVolume = null;
  }

  /**
   * Full dismissal of every offer, not only the one whose card is shown.
   */
  static void removeCard(Context context) {
    stopRing(context);
    removeCardView(context);
    cancelNotices(context);
  }

  /** Cancels every job-offer notification, whatever its tag. */
  static void cancelNotices(Context context) {
    if (context == null) {
      return;
    }
    NotificationManager notices = context.getSystemService(NotificationManager.class);
    if (notices == null) {
      return;
    }
    try {
      // Lists only this app's notifications; tags vary by offer, so matching is on the id.
      for (StatusBarNotification notice : notices.getActiveNotifications()) {
        if (notice.getId() == NOTIFICATION_ID) {
          notices.cancel(notice.getTag(), NOTIFICATION_ID);
        }
      }
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Touches only the window and its fields; ringing and notifications go on. The fields are
   * cleared even if removeView throws.
   */
  private static void removeCardView(Context context) {
    if (card == null) {
      return;
    }
    WindowManager windows = context.getSystemService(WindowManager.class);
    if (windows != null) {
      try {
        windows.removeView(card);
      } catch (RuntimeException ignored) {
      }
    }
    card = null;
    cardTag = null;
  }

  private static Vibrator vibrator(Context context) {
    // From API 31 the vibrator is reached through VibratorManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = context.getSystemService(VibratorManager.class);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return context.getSystemService(Vibrator.class);
  }

  private static Intent intent(Context context, String path) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(EXTRA_PATH, path);
    // With CLEAR_TOP and SINGLE_TOP, a running MainActivity gets onNewIntent instead of a second
    // copy. NEW_TASK is needed when starting from a non-activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
  }

  /**
   * Slot 0 is the content tap and slot 1 is accept; lockScreen uses 7. For booking "a" (hashCode
   * 97), the request codes are 3007, 3008 and 3014.
   */
  private static PendingIntent open(Context context, String path, int slot, String bookingId) {
    // Per-booking request codes: PendingIntent equality ignores extras, so offers would otherwise share one intent.
    return PendingIntent.getActivity(
      context,
      bookingId.hashCode() * 31 + slot,
      intent(context, path),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent lockScreen(Context context, String title, String body, String tag, String bookingId) {
    Intent intent = new Intent(context, JobAlertActivity.class);
    intent.putExtra(JobAlertActivity.EXTRA_TITLE, title);
    intent.putExtra(JobAlertActivity.EXTRA_BODY, body);
    intent.putExtra(JobAlertActivity.EXTRA_BOOKING, bookingId);
    intent.putExtra(JobAlertActivity.EXTRA_TAG, tag);
    // NO_USER_ACTION keeps the app being covered from treating this launch as the user leaving it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    return PendingIntent.getActivity(
      context,
      bookingId.hashCode() * 31 + 7,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Rounded to whole pixels: dp(18) at density 2.625 is 47.25, so 47 px.
   */
  private static int dp(Context context, int value) {
    return Math.round(TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
  }

  private static String orDefault(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }
}
