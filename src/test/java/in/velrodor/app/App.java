/*
 * Test helpers that run MainActivity under Robolectric the way the system and the web layer would.
 * They start it, optionally with a deep-link path, and dispatch plugin methods through its
 * Capacitor bridge. They also read back where an intent would take the user and which overlay
 * windows are showing. Every helper that sets work going drains the main looper before it returns,
 * so a test sees any posted callback or call result as already done.
 */
package in.velrodor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts MainActivity as the launcher does and calls its plugins as the web layer does. */
final class App {
  private App() {}

  /** Launches and resumes MainActivity, with the in-app path of a notification tap if not null. */
  static ActivityController<MainActivity> launch(String path) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (path != null) intent.putExtra(JobAlert.EXTRA_PATH, path);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // setup() drives the activity through resume, but work posted to the main looper runs only
    // when the looper idles. Draining here lets the bridge finish starting before a test calls
    // plugins.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /**
   * Builds a PluginCall from a JSON options string and dispatches it by plugin and method name;
   * malformed options throw JSONException. The call is returned after the looper drains, so
   * getResolved and getErrorCode already show a result that was posted back to the main thread.
   */
  static PluginCall call(MainActivity activity, String plugin, String method, String options) throws JSONException {
    PluginCall call = new PluginCall(new JSObject(options));
    activity.getBridge().callPluginMethod(plugin, method, call);
    shadowOf(Looper.getMainLooper()).idle();
    return call;
  }

  /** The path a MainActivity intent opens. */
  static String path(Intent intent) {
    // Returns null for an intent aimed at any other class, so asserting a path also checks the
    // target. An intent with no component throws NullPointerException here.
    return intent.getComponent().getClassName().equals(MainActivity.class.getName())
        ? intent.getStringExtra(JobAlert.EXTRA_PATH) : null;
  }

  /** The windows drawn over other apps: the job cards. */
  static List<View> cards() {
    // Reads the added views from Robolectric's window manager shadow and keeps only those with
    // TYPE_APPLICATION_OVERLAY, which leaves out ordinary activity windows.
    ShadowWindowManagerImpl windows =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
    return windows.getViews().stream()
        .filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
            == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        .collect(Collectors.toList());
  }
}
