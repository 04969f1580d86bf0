package in.velrodor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/**
 * Builds the full-screen "Incoming call" notification, shown over the lock screen via the
 * fullScreen intent. Skipped while the app is already on screen.
 */
final class CallAlert {

  /** Fixed id shared by every call alert. */
  static final int NOTIFICATION_ID = 4201;

  /** How long the alert rings before it times out. */
  private static final long RING_MS = 45_000L;

  private CallAlert() {}

  static void show(Context context, Map<String, String> data) {
    // Nothing is shown while the app is on screen, so the call must be surfaced by the app itself.
    if (MainActivity.isOnScreen()) return;

    String callId = data.get("callId");
    String acceptPath = data.get("acceptPath");
    // Both values are required. A message missing either one is dropped without any alert.
    if (callId == null || acceptPath == null) return;

    // Only ever launch app-internal links from outside the app, never an arbitrary URL.
    if (!acceptPath.startsWith("/") || acceptPath.startsWith("//")) return;

    // An empty title or body counts as missing and gets the default.
    String title = orDefault(data.get("title"), context.getString(R.string.call_incoming));
    String body = orDefault(data.get("body"), "");
    String openPath = orDefault(data.get("openPath"), acceptPath);
    // An open path that is not app-internal counts as missing too.
    if (!openPath.startsWith("/") || openPath.startsWith("//")) openPath = acceptPath;

    // Request codes are callId.hashCode() * 31 + salt: 0 content, 1 accept, 2 decline, 3 full
    // screen. For example, a hash of 10 gives 310 to 313. Keeping the codes distinct stops
    // FLAG_UPDATE_CURRENT from overwriting one of this call's intents with another.
    PendingIntent accept = open(context, acceptPath, callId, 1);

    Intent declineIntent = new Intent(context, Decline.class);
    // The decline intent carries no call id, so declining dismisses every alert with
    // NOTIFICATION_ID.
    PendingIntent decline =
        PendingIntent.getBroadcast(
            context,
            callId.hashCode() * 31 + 2,
            declineIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Intent fullScreenIntent = new Intent(context, CallAlertActivity.class);
    fullScreenIntent.putExtra(CallAlertActivity.EXTRA_TITLE, title);
    fullScreenIntent.putExtra(CallAlertActivity.EXTRA_BODY, body);
    fullScreenIntent.putExtra(CallAlertActivity.EXTRA_ACCEPT, acceptPath);
    // Started from a notification in its own task, not by a direct user action.
    fullScreenIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    PendingIntent fullScreen =
        PendingIntent.getActivity(
            context,
            callId.hashCode() * 31 + 3,
            fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification =
        new NotificationCompat.Builder(context, NotificationChannels.CALLS)
            .setSmallIcon(R.drawable.ic_stat_velrodor)
            .setColor(context.getColor(R.color.velrodor_brand))
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_MS)
            .setContentIntent(open(context, openPath, callId, 0))
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, context.getString(R.string.call_decline), decline)
            .addAction(0, context.getString(R.string.call_accept), accept)
            .build();
    // FLAG_INSISTENT repeats the sound + vibration until the alert is dismissed or expires.
    notification.flags |= Notification.FLAG_INSISTENT;

    try {
      // Posted under the tag "call". A cancel must pass the same tag, which cancel() reads back
      // from each active notification.
      NotificationManagerCompat.from(context).notify("call", NOTIFICATION_ID, notification);
    } catch (SecurityException ignored) {
      // Notifications are not permitted; nothing to do.
    }
  }

  /** Dismisses a ringing call alert. */
  static void cancel(Context context) {
    // Accepts a null context, in which case it does nothing.
    if (context == null) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) {
      try {
        // Match active alerts by id alone, whatever tag they were posted under.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
          if (active.getId() == NOTIFICATION_ID) {
            // Passing the active notification's own tag is needed, because cancelling by id alone
            // would miss a tagged notification.
            manager.cancel(active.getTag(), NOTIFICATION_ID);
          }
        }
      } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Salt separates the content and accept intents, which share this target and extras layout.
   */
  private static PendingIntent open(Context context, String path, String callId, int salt) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra(JobAlert.EXTRA_PATH, path);
    // NEW_TASK + CLEAR_TOP + SINGLE_TOP: deliver the deep link into the existing task instead of a duplicate.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
        context,
        callId.hashCode() * 31 + salt,
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Both null and empty strings fall back.
   */
  private static String orDefault(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }

  /** Dismisses the ringing call from the Decline action. */
  public static class Decline extends BroadcastReceiver {
    /**
     * Runs from the notification's Decline action, with no extras read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      CallAlert.cancel(context);
    }
  }
}
