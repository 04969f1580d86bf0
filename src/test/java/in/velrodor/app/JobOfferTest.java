/*
 * Covers the job-offer alert from the arriving push to the partner's answer. The messaging service
 * routes data-only pushes by kind. JobAlert then posts a notification, rings the alarm stream at
 * full volume and vibrates; when the app is off screen and may draw over other apps, it also adds
 * a floating card. The lock-screen activity offers the same accept and later choices. Time-based
 * rules are tested by advancing the main looper's clock. Each test starts from a low alarm volume
 * and ends with any card removed, so nothing carries into the next test.
 */
package in.velrodor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class JobOfferTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notices = app.getSystemService(NotificationManager.class);
  private final AudioManager audio = app.getSystemService(AudioManager.class);
  private final Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();

  @Before
  public void quietAlarm() {
    // Volume 2 is a known low starting point, so a test can tell that ringing raised the volume to
    // the maximum and later put it back.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
  }

  @After
  public void dismiss() {
    JobAlert.removeCard(app);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void after(long seconds) {
    // Advances the looper clock by whole seconds and runs everything due in that span; this is how
    // the ringing and card timeouts are reached.
    ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
  }

  private Notification notice(String tag) {
    return shadowOf(notices).getNotification(tag, JobAlert.NOTIFICATION_ID);
  }

  private Intent started() {
    return shadowOf(app).getNextStartedActivity();
  }

  private static Intent target(PendingIntent intent) {
    return shadowOf(intent).getSavedIntent();
  }

  @Test
  public void pushRoutesDataOnlyOffersAndCallsAndKeepsTheBaseHandling() {
    VelrodorMessagingService service = Robolectric.setupService(VelrodorMessagingService.class);
    RemoteMessage offer = new RemoteMessage(Map.of("kind", "job_offer", "bookingId", "booking-1"), null);
    // A data-only offer raises the alert and still reaches the base push plugin, which records it
    // as the last message.
    service.onMessageReceived(offer);
    assertNotNull(notice("offer-booking-1"));
    assertSame(offer, MessagingService.getLastMessage());

    service.onMessageReceived(new RemoteMessage(Map.of("kind", "call", "callId", "c1", "acceptPath", "/calls/c1"), null));
    assertNotNull(shadowOf(notices).getNotification("call", CallAlert.NOTIFICATION_ID));

    // A push that carries its own notification payload is left to the system: no offer alert is
    // posted for it, though the base handling still sees it.
    RemoteMessage shown = new RemoteMessage(
        Map.of("kind", "job_offer", "bookingId", "booking-2"), new RemoteMessage.Notification("Offer", "Shown"));
    service.onMessageReceived(shown);
    assertNull(notice("offer-booking-2"));
    assertSame(shown, MessagingService.getLastMessage());
    CallAlert.cancel(app);
  }

  @Test
  public void offerWithoutBookingDoesNothing() {
    // Without a bookingId, or with an empty one, nothing is posted and nothing vibrates.
    JobAlert.show(app, Map.of("title", "Offer"));
    JobAlert.show(app, Map.of("bookingId", ""));
    assertEquals(0, notices.getActiveNotifications().length);
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void offerNotificationOpensTheOffersTheLockScreenAndAccept() {
    // With empty title, body and tag, the title falls back to the default heading, the body stays
    // empty, and the tag becomes "offer-" followed by the booking id.
    JobAlert.show(app, Map.of("bookingId", "b&1#x", "title", "", "body", "", "tag", ""));
    Notification notice = notice("offer-b&1#x");
    assertEquals("job_bell", notice.getChannelId());
    assertEquals("New job offer", notice.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("", notice.extras.getString(Notification.EXTRA_TEXT));

    assertEquals("/partner/offers/", App.path(target(notice.contentIntent)));
    // The booking id is URL-encoded into the accept query, so b&1#x becomes b%261%23x and cannot
    // split the query or start a fragment.
    assertEquals("/partner/offers/?accept=b%261%23x", App.path(target(notice.actions[0].actionIntent)));
    Intent lockScreen = target(notice.fullScreenIntent);
    assertEquals(JobAlertActivity.class.getName(), lockScreen.getComponent().getClassName());
    assertEquals("New job offer", lockScreen.getStringExtra(JobAlertActivity.EXTRA_TITLE));
    assertEquals("", lockScreen.getStringExtra(JobAlertActivity.EXTRA_BODY));
    assertEquals("b&1#x", lockScreen.getStringExtra(JobAlertActivity.EXTRA_BOOKING));
    assertEquals("offer-b&1#x", lockScreen.getStringExtra(JobAlertActivity.EXTRA_TAG));

    JobAlert.show(app, Map.of("bookingId", "b2", "title", "Deep clean", "body", "2 rooms", "tag", "t2"));
    assertEquals("Deep clean", notice("t2").extras.getString(Notification.EXTRA_TITLE));
    assertEquals("2 rooms", notice("t2").extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void ringingLoopsAtFullVolumeFor30SecondsFromTheNewestOffer() {
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    JobAlert.show(app, Map.of("bookingId", "booking-1"));
    assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    assertTrue(shadowOf(vibrator).isVibrating());
    assertEquals(0, shadowOf(vibrator).getRepeat());
    // Repeat index 0 loops the whole pattern, which alternates off and on from an initial 0 ms
    // off: four 1000 ms pulses with 250 ms gaps, then 600 ms of quiet before the next loop.
    assertArrayEquals(new long[] {0, 1000, 250, 1000, 250, 1000, 250, 1000, 600}, shadowOf(vibrator).getPattern());

    // The second offer at 20 s restarts the 30 s window. At 40 s it still rings. At 51 s, which is
    // 31 s after the newest offer, ringing has stopped and the alarm volume is back at 2.
    after(20);
    JobAlert.show(app, Map.of("bookingId", "booking-2"));
    after(20);
    assertTrue(shadowOf(vibrator).isVibrating());
    after(11);
    assertFalse(shadowOf(vibrator).isVibrating());
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
  }

  @Test
  public void cardShowsOnlyOffScreenWithOverlayLeaveAndOneAtATime() {
    JobAlert.show(app, Map.of("bookingId", "booking-1"));
    idle();
    assertTrue(App.cards().isEmpty());

    // Without overlay leave no card appeared above. With leave granted but MainActivity on screen,
    // there is still none.
    ShadowSettings.setCanDrawOverlays(true);
    ActivityController<MainActivity> onScreen = App.launch(null);
    JobAlert.show(app, Map.of("bookingId", "booking-1"));
    idle();
    assertTrue(App.cards().isEmpty());

    onScreen.pause().stop().destroy();
    JobAlert.show(app, Map.of("bookingId", "booking-1", "title", "Deep clean"));
    // Two offers in a row leave a single card, showing the newer offer's title.
    JobAlert.show(app, Map.of("bookingId", "booking-2", "title", "Sofa clean"));
    idle();
    assertEquals(1, App.cards().size());
    TextView heading = (TextView) ((LinearLayout) App.cards().get(0)).getChildAt(0);
    assertEquals("🔔 Sofa clean", heading.getText().toString());
  }

  /**
   * Grants overlay leave, raises an offer and returns the only card, so callers can press it or
   * its buttons.
   */
  private LinearLayout card(String bookingId, String tag) {
    ShadowSettings.setCanDrawOverlays(true);
    JobAlert.show(app, Map.of("bookingId", bookingId, "tag", tag));
    idle();
    return (LinearLayout) App.cards().get(0);
  }

  private static View button(LinearLayout card, int index) {
    // The card's third child is the button row.
    return ((LinearLayout) card.getChildAt(2)).getChildAt(index);
  }

  @Test
  public void cardLaterAcceptAndTap() {
    // An earlier offer is posted first. Pressing the first button then silences ringing, removes
    // the card and leaves no active notification at all, including the earlier booking's.
    JobAlert.show(app, Map.of("bookingId", "other"));
    button(card("b1", "t1"), 0).performClick();
    assertFalse(shadowOf(vibrator).isVibrating());
    assertTrue(App.cards().isEmpty());
    assertEquals(0, notices.getActiveNotifications().length);

    // The second button closes the card, cancels the notification under the offer's tag and opens
    // the accept path for that booking.
    button(card("b1", "t1"), 1).performClick();
    assertTrue(App.cards().isEmpty());
    assertNull(notice("t1"));
    assertEquals("/partner/offers/?accept=b1", App.path(started()));

    // Tapping the card body rather than a button opens the offers list without accepting.
    card("b1", "t1").performClick();
    assertTrue(App.cards().isEmpty());
    assertEquals("/partner/offers/", App.path(started()));
  }

  @Test
  public void cardTimesOutAfter60SecondsUnlessAnotherOfferReplacedIt() {
    // b1's card appears at 0 s and b2's replaces it at 30 s. At 61 s the card is still there,
    // though b1's 60 s have passed. At 91 s, 61 s after b2, it is gone.
    card("b1", "t1");
    after(30);
    card("b2", "t2");
    after(31);
    assertEquals(1, App.cards().size());
    after(30);
    assertTrue(App.cards().isEmpty());
  }

  private JobAlertActivity lockScreen(String title, String body, String bookingId, String tag) {
    Intent intent = new Intent(app, JobAlertActivity.class);
    if (title != null) intent.putExtra(JobAlertActivity.EXTRA_TITLE, title);
    if (body != null) intent.putExtra(JobAlertActivity.EXTRA_BODY, body);
    if (bookingId != null) intent.putExtra(JobAlertActivity.EXTRA_BOOKING, bookingId);
    if (tag != null) intent.putExtra(JobAlertActivity.EXTRA_TAG, tag);
    return Robolectric.buildActivity(JobAlertActivity.class, intent).setup().get();
  }

  private static LinearLayout screen(JobAlertActivity activity) {
    // The activity's root layout. The tests below use children 0 and 1 for heading and body, 2 for
    // accept and 3 for later.
    return (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void lockScreenShowsTheOfferWithFallbacks() {
    LinearLayout shown = screen(lockScreen("Deep clean", "2 rooms", "b1", "t1"));
    assertEquals("🔔 Deep clean", ((TextView) shown.getChildAt(0)).getText().toString());
    assertEquals("2 rooms", ((TextView) shown.getChildAt(1)).getText().toString());
    LinearLayout bare = screen(lockScreen(null, null, null, null));
    assertEquals("🔔 New job offer", ((TextView) bare.getChildAt(0)).getText().toString());
    assertEquals("", ((TextView) bare.getChildAt(1)).getText().toString());
  }

  @Test
  public void lockScreenAcceptOpensTheAcceptPathAndLaterOnlySilences() {
    JobAlert.show(app, Map.of("bookingId", "b1", "tag", "t1"));
    JobAlertActivity later = lockScreen("Offer", "", "b1", "t1");
    // The later button stops the ringing and finishes the screen, but leaves the notification up
    // and opens nothing.
    screen(later).getChildAt(3).performClick();
    assertFalse(shadowOf(vibrator).isVibrating());
    assertTrue(later.isFinishing());
    assertNotNull(notice("t1"));
    assertNull(shadowOf(later).getNextStartedActivity());

    JobAlert.show(app, Map.of("bookingId", "b1", "tag", "t1"));
    JobAlertActivity accept = lockScreen("Offer", "", "b1", "t1");
    // Accept stops the ringing, cancels the notification under the given tag and opens the accept
    // path.
    screen(accept).getChildAt(2).performClick();
    assertFalse(shadowOf(vibrator).isVibrating());
    assertNull(notice("t1"));
    assertEquals("/partner/offers/?accept=b1", App.path(shadowOf(accept).getNextStartedActivity()));
    assertTrue(accept.isFinishing());

    JobAlertActivity noBooking = lockScreen(null, null, null, null);
    screen(noBooking).getChildAt(2).performClick();
    // With no booking id, accept opens the plain offers list.
    assertEquals("/partner/offers/", App.path(shadowOf(noBooking).getNextStartedActivity()));
  }
}
