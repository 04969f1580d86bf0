package in.velrodor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Creates the notification channels the app needs (Android 8+).
 * Channel IDs are immutable once created, so changing an importance later
 * requires renaming the ID.
 */
final class NotificationChannels {

    /** Job offers — high importance + job_bell. */
    static final String JOB_ALERTS  = "job_bell";
    /** Persistent "on a job" channel — low importance, no badge. */
    static final String ON_JOB      = "on_job";
    /** General notifications. */
    static final String UPDATES     = "updates";
    /** Booking updates — high importance, vibrating, public on the lock screen. */
    static final String BOOKING_UPDATES = "booking_updates";
    /** Voice calls (ringing) — ringtone-like. */
    static final String CALLS       = "velrodor_calls";

    // Earlier job channel ids; they are deleted in favour of JOB_ALERTS.
    static final String OLD_JOB_OFFERS    = "job_offers";
    /**
     * These ids are deleted on every launch, so reusing one for a new channel would delete that
     * channel right after it is created.
     */
    static final String OLD_JOB_ALERTS    = "job_alerts";

    private NotificationChannels() {}

    /** Idempotent — safe to call on every launch. No-op on pre-O. */
    static void create(Context ctx) {
        // NotificationChannel exists only from API 26, so older devices skip all channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        // Without a manager, no channel is created or deleted on this launch.
        if (mgr == null) return;

        NotificationChannel updates = new NotificationChannel(
                UPDATES, ctx.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription(ctx.getString(R.string.channel_updates_desc));

        // Job-offer channel: high importance so it shows as heads-up, with a
        // distinct "bell" sound played on the alarm stream.
        NotificationChannel offers = new NotificationChannel(
                JOB_ALERTS, ctx.getString(R.string.channel_job_offers), NotificationManager.IMPORTANCE_HIGH);
        offers.setDescription(ctx.getString(R.string.channel_job_offers_desc));
        offers.setSound(
                Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.job_bell),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Long, insistent multi-pulse pattern (off → 800ms buzz → gap → repeat),
        // paired with bypassDnd so it also gets through Do-Not-Disturb when allowed.
        offers.enableVibration(true);
        // The first value is the delay and the rest alternate on and off: three 800 ms pulses with
        // 400 ms gaps, 3.2 s in all.
        offers.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
        offers.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        offers.setBypassDnd(true);

        NotificationChannel onJob = new NotificationChannel(
                ON_JOB, ctx.getString(R.string.channel_on_job), NotificationManager.IMPORTANCE_LOW);
        onJob.setDescription(ctx.getString(R.string.channel_on_job_desc));
        // This channel stays up for the whole job, so it should not add a launcher badge.
        onJob.setShowBadge(false);

        // Booking updates: high importance so they show as heads-up; no custom
        // sound is set, so the default notification sound applies.
        NotificationChannel bookings = new NotificationChannel(
                BOOKING_UPDATES, ctx.getString(R.string.channel_booking_updates),
                NotificationManager.IMPORTANCE_HIGH);
        bookings.setDescription(ctx.getString(R.string.channel_booking_updates_desc));
        bookings.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        bookings.enableVibration(true);

        // For an id that already exists, this call only updates the name and description; sound,
        // vibration and importance stay as first created. That is why calling it on every launch
        // is harmless.
        mgr.createNotificationChannel(updates);
        mgr.createNotificationChannel(bookings);
        mgr.createNotificationChannel(offers);
        // Remove the old job channels now replaced by JOB_ALERTS.
        mgr.deleteNotificationChannel(OLD_JOB_OFFERS);
        // This runs on every launch, so any install that still has the old channels loses them on
        // the next start.
        mgr.deleteNotificationChannel(OLD_JOB_ALERTS);
        mgr.createNotificationChannel(onJob);

        // Voice-call channel. Ringtone-like: default ringtone, high importance,
        // vibrating, so it behaves like a real incoming call.
        NotificationChannel calls = new NotificationChannel(
                CALLS, ctx.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription(ctx.getString(R.string.channel_calls_desc));
        calls.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        calls.enableVibration(true);
        // Same layout as above: two 1 s pulses, each followed by 1 s of silence, 4 s in all.
        calls.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000});
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        mgr.createNotificationChannel(calls);
    }
}
