/*
 * Checks the incoming-call alert from start to finish. CallAlert.show turns a push data map into
 * one notification under the tag "call". Its decline and accept actions, body tap and full-screen
 * intent lead to the decline receiver, MainActivity or CallAlertActivity. Every way out removes it
 * again. The tests read the posted notification back through Robolectric's notification manager
 * shadow and follow each PendingIntent to the intent it saved.
 */
package in.velrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallAlertTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notices = app.getSystemService(NotificationManager.class);

  private Notification alert() {
    // Looks the alert up by a fixed tag and id, so each show replaces the previous alert rather
    // than stacking; null means no alert is active.
    return shadowOf(notices).getNotification("call", CallAlert.NOTIFICATION_ID);
  }

  private static Map<String, String> call(String... pairs) {
    Map<String, String> data = new HashMap<>();
    // Pairs run key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    return data;
  }

  @Test
  public void callRaisesAnInsistentAlertWithAcceptDeclineAndFullScreen() {
    CallAlert.show(app, call("callId", "c1", "acceptPath", "/calls/c1/join", "title", "Asha", "body", "Customer"));
    Notification alert = alert();
    assertEquals("velrodor_calls", alert.getChannelId());
    assertTrue((alert.flags & Notification.FLAG_INSISTENT) != 0);
    assertEquals("Asha", alert.extras.getString(Notification.EXTRA_TITLE));
    Intent decline = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
    assertEquals(CallAlert.Decline.class.getName(), decline.getComponent().getClassName());
    assertEquals("/calls/c1/join", App.path(shadowOf(alert.actions[1].actionIntent).getSavedIntent()));
    assertEquals("/calls/c1/join", App.path(shadowOf(alert.contentIntent).getSavedIntent()));
    Intent screen = shadowOf(alert.fullScreenIntent).getSavedIntent();
    assertEquals(CallAlertActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("/calls/c1/join", screen.getStringExtra(CallAlertActivity.EXTRA_ACCEPT));

    // With openPath given, tapping the body opens that path instead of acceptPath. With no title,
    // the heading falls back to the default.
    CallAlert.show(app, call("callId", "c2", "acceptPath", "/calls/c2/join", "openPath", "/calls/c2"));
    assertEquals("/calls/c2", App.path(shadowOf(alert().contentIntent).getSavedIntent()));
    assertEquals("Incoming call", alert().extras.getString(Notification.EXTRA_TITLE));

    // An absolute URL as openPath is not used; the body tap falls back to acceptPath.
    CallAlert.show(app, call("callId", "c3", "acceptPath", "/calls/c3/join", "openPath", "https://velrodor.in/calls/c3"));
    assertEquals("/calls/c3/join", App.path(shadowOf(alert().contentIntent).getSavedIntent()));
  }

  @Test
  public void callIsDroppedOnScreenOrWithoutAnInAppAcceptPath() {
    ActivityController<MainActivity> onScreen = App.launch(null);
    // While MainActivity is in the foreground, no alert is posted. After it is destroyed, each of
    // these is dropped: a missing callId, a missing acceptPath, a protocol-relative path and a
    // relative path. So by the end nothing has been posted.
    CallAlert.show(app, call("callId", "c1", "acceptPath", "/x"));
    onScreen.pause().stop().destroy();
    CallAlert.show(app, call("acceptPath", "/x"));
    CallAlert.show(app, call("callId", "c1"));
    CallAlert.show(app, call("callId", "c1", "acceptPath", "//evil.example/x"));
    CallAlert.show(app, call("callId", "c1", "acceptPath", "x"));
    assertNull(alert());
  }

  @Test
  public void declineReceiverAndCancelRemoveTheAlertWhateverItsTag() {
    CallAlert.show(app, call("callId", "c1", "acceptPath", "/x"));
    new CallAlert.Decline().onReceive(app, new Intent(app, CallAlert.Decline.class));
    assertNull(alert());

    // Uses the same id under another tag, so the check shows cancel clears it as well, leaving no
    // active notifications.
    notices.notify("other", CallAlert.NOTIFICATION_ID, new Notification());
    CallAlert.cancel(app);
    assertEquals(0, notices.getActiveNotifications().length);
  }

  private CallAlertActivity screen(String acceptPath) {
    // Posts a live alert first so that pressing a button can be shown to remove it; the accept
    // extra given to the screen is set separately from the posted one.
    CallAlert.show(app, call("callId", "c1", "acceptPath", "/calls/c1"));
    Intent intent = new Intent(app, CallAlertActivity.class);
    if (acceptPath != null) intent.putExtra(CallAlertActivity.EXTRA_ACCEPT, acceptPath);
    return Robolectric.buildActivity(CallAlertActivity.class, intent).setup().get();
  }

  /** 0 is Decline and 1 is Accept. */
  private static void press(CallAlertActivity activity, int button) {
    // Depends on the screen's layout: the first child of the content view holds the button row at
    // index 3. Reordering that layout breaks these lookups.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ((ViewGroup) root.getChildAt(3)).getChildAt(button).performClick();
  }

  @Test
  public void callScreenDeclineAndAccept() {
    CallAlertActivity declined = screen("/calls/c1");
    press(declined, 0);
    assertNull(alert());
    assertTrue(declined.isFinishing());
    // Decline removes the alert and closes the screen without opening the app.
    assertNull(shadowOf(declined).getNextStartedActivity());

    CallAlertActivity accepted = screen("/calls/c1");
    press(accepted, 1);
    assertNull(alert());
    assertEquals("/calls/c1", App.path(shadowOf(accepted).getNextStartedActivity()));
    assertTrue(accepted.isFinishing());

    // Without the accept extra, Accept still opens MainActivity, at the root path.
    CallAlertActivity noPath = screen(null);
    press(noPath, 1);
    assertEquals("/", App.path(shadowOf(noPath).getNextStartedActivity()));
  }
}
