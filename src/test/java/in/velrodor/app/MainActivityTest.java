/*
 * Launches MainActivity under Robolectric through App.launch and checks what launch and later
 * intents leave behind: registered bridge plugins, the URL in the WebView, notification channels,
 * started activities, alert cards and vibration. Each test must assign controller, because close
 * pauses, stops and destroys it after every test and would fail on null. The activity and the
 * tests share one Robolectric application, so notices sees the channels and notifications the app
 * makes. The page the activity opened is read back through loaded.
 */
package in.velrodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notices = app.getSystemService(NotificationManager.class);
  private ActivityController<MainActivity> controller;

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  /**
   * The bridge loads the bare origin when it is created, so a result equal to the origin means
   * nothing later replaced it.
   */
  private String loaded() {
    return shadowOf(controller.get().getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void launchCreatesPluginsAndChannels() {
    // Channels under two older ids exist before launch so the final assertNull checks can show
    // that launch deletes them.
    notices.createNotificationChannel(new NotificationChannel("job_offers", "old", NotificationManager.IMPORTANCE_HIGH));
    notices.createNotificationChannel(new NotificationChannel("job_alerts", "old", NotificationManager.IMPORTANCE_HIGH));
    controller = App.launch(null);
    MainActivity activity = controller.get();

    assertTrue(activity.getBridge().getPlugin("VelrodorLocation") instanceof VelrodorLocationPlugin);
    assertTrue(activity.getBridge().getPlugin("VelrodorJobPopup") instanceof VelrodorJobPopupPlugin);
    assertTrue(activity.getBridge().getPlugin("VelrodorFiles") instanceof VelrodorFilesPlugin);
    assertEquals("https://localhost", loaded());

    NotificationChannel offers = notices.getNotificationChannel("job_bell");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, offers.getImportance());
    // The sound is an android.resource URI built from the package name and the numeric id of
    // R.raw.job_bell, not from a file name.
    assertEquals(Uri.parse("android.resource://in.velrodor.app/" + R.raw.job_bell), offers.getSound());
    assertEquals(AudioAttributes.USAGE_ALARM, offers.getAudioAttributes().getUsage());
    // The pattern alternates off and on times in milliseconds: no delay, then three 800 ms buzzes
    // separated by 400 ms pauses.
    assertArrayEquals(new long[] {0, 800, 400, 800, 400, 800}, offers.getVibrationPattern());
    assertTrue(offers.canBypassDnd());
    assertEquals(android.app.Notification.VISIBILITY_PUBLIC, offers.getLockscreenVisibility());
    NotificationChannel onJob = notices.getNotificationChannel("on_job");
    assertEquals(NotificationManager.IMPORTANCE_LOW, onJob.getImportance());
    assertFalse(onJob.canShowBadge());
    assertEquals("Updates", notices.getNotificationChannel("updates").getName());
    assertEquals("Booking updates", notices.getNotificationChannel("booking_updates").getName());
    NotificationChannel calls = notices.getNotificationChannel("velrodor_calls");
    // Calls ring with the device's default ringtone rather than a bundled sound.
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), calls.getSound());
    assertTrue(calls.shouldVibrate());
    assertNull(notices.getNotificationChannel("job_offers"));
    assertNull(notices.getNotificationChannel("job_alerts"));
  }

  @Test
  public void downloadsGoToABrowserOnlyOverHttps() {
    controller = App.launch(null);
    MainActivity activity = controller.get();
    WebView webView = activity.getBridge().getWebView();
    DownloadListener downloads = shadowOf(webView).getDownloadListener();

    // An https download opens as an ACTION_VIEW intent carrying the URL as its data.
    downloads.onDownloadStart("https://velrodor.in/invoice.pdf", "", "", "application/pdf", 10);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://velrodor.in/invoice.pdf", view.getDataString());

    downloads.onDownloadStart("http://velrodor.in/invoice.pdf", "", "", "application/pdf", 10);
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With no app to take it, the download is dropped without a crash.
    shadowOf(app).checkActivities(true);
    // checkActivities makes Robolectric throw ActivityNotFoundException when nothing resolves an
    // intent, so this call returning shows the listener catches that.
    downloads.onDownloadStart("https://velrodor.in/invoice.pdf", "", "", "application/pdf", 10);
  }

  @Test
  public void pathOfANotificationTapLoadsOnceAtLaunchAndOnNewIntent() {
    controller = App.launch("/partner/offers/");
    assertEquals("https://localhost/partner/offers/", loaded());
    // The extra is removed from the intent after use, which keeps the path to a single load.
    assertFalse(controller.get().getIntent().hasExtra(JobAlert.EXTRA_PATH));

    controller.newIntent(new Intent(app, MainActivity.class).putExtra(JobAlert.EXTRA_PATH, "/partner/jobs/7"));
    // The new-intent load is read only after the main looper is idled, so work posted to it has
    // run.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://localhost/partner/jobs/7", loaded());
  }

  @Test
  public void pathsThatLeaveTheServerAreIgnored() {
    controller = App.launch(null);
    // Two leading slashes or a scheme would name another host, and a path without a leading slash
    // is not rooted at the server, so all three leave the origin loaded.
    for (String path : new String[] {"//evil.example/x", "partner/offers/", "https://evil.example/"}) {
      controller.newIntent(new Intent(app, MainActivity.class).putExtra(JobAlert.EXTRA_PATH, path));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(path, "https://localhost", loaded());
    }
  }

  @Test
  public void resumingClearsWhatAnOfferAndACallLeft() {
    controller = App.launch(null);
    assertTrue(MainActivity.isOnScreen());
    controller.pause();
    assertFalse(MainActivity.isOnScreen());

    AudioManager audio = app.getSystemService(AudioManager.class);
    // Alarm volume is set to 2 before the alerts so that, after resume, the check for 2 shows any
    // change the alerts made was undone.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    // Overlay permission is granted so the offer can show as a card.
    ShadowSettings.setCanDrawOverlays(true);
    JobAlert.show(app, Map.of("bookingId", "booking-1"));
    JobAlert.show(app, Map.of("bookingId", "booking-2"));
    CallAlert.show(app, Map.of("callId", "c1", "acceptPath", "/calls/c1"));
    shadowOf(Looper.getMainLooper()).idle();
    Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
    assertTrue(shadowOf(vibrator).isVibrating());
    // Two offers give one card but three notifications, one per show call.
    assertEquals(1, App.cards().size());
    assertEquals(3, notices.getActiveNotifications().length);

    // Resume stops the vibration, restores the alarm volume, removes cards and cancels every
    // notification.
    controller.resume();
    assertTrue(MainActivity.isOnScreen());
    assertFalse(shadowOf(vibrator).isVibrating());
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertTrue(App.cards().isEmpty());
    assertEquals(0, notices.getActiveNotifications().length);
  }

  @Test
  public void jobPopupPluginReportsAndOpensTheOverlaySetting() throws Exception {
    controller = App.launch(null);
    MainActivity activity = controller.get();
    // App.call returns the PluginCall after the method ran, so its result can be read at once;
    // without overlay permission granted is false.
    assertFalse(App.call(activity, "VelrodorJobPopup", "canDrawOverApps", "{}").getResolved().getBoolean("granted"));
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(App.call(activity, "VelrodorJobPopup", "canDrawOverApps", "{}").getResolved().getBoolean("granted"));

    PluginCall open = App.call(activity, "VelrodorJobPopup", "openOverlaySettings", "{}");
    // The call is already resolved once the settings screen has been started.
    assertTrue(open.getResolved() != null);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:in.velrodor.app", settings.getDataString());
  }
}
