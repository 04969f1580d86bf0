/*
 * Builds the launcher's MAIN/LAUNCHER intent, adding a path taken from the path system property if
 * one is set, then runs MainActivity through setup and drains the main looper. It then prints the
 * started component, what the bridge returns for each named plugin, the URL the WebView last
 * loaded, and every notification channel registered by then with its importance.
 */
package in.velrodor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric as the launcher does, with the in-app path of a notification
 * tap when -Dpath is given, and prints what it did. The README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    // An absent property and an empty one are treated alike: both mean a plain launch with no path
    // extra.
    String path = System.getProperty("path", "");
    if (!path.isEmpty()) launch.putExtra(JobAlert.EXTRA_PATH, path);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Idling lets startup work posted to the main looper finish, such as the WebView load and
    // channel creation, before anything is printed.
    ShadowLooper.idleMainLooper();

    System.out.println("Started " + activity.getComponentName().flattenToShortString()
        + (path.isEmpty() ? "" : " with path " + path));
    for (String name : new String[] {"VelrodorLocation", "VelrodorJobPopup", "VelrodorFiles"}) {
      // The names must match the plugin names the bridge registered; the loop prints one line per
      // name in this fixed order.
      System.out.println("Plugin " + name + ": " + activity.getBridge().getPlugin(name).getClass().getSimpleName());
    }
    System.out.println("WebView loads " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    NotificationManager notices = activity.getSystemService(NotificationManager.class);
    // Only channels created during startup are listed, so an empty loop means none existed once
    // the activity was set up and the looper drained.
    for (NotificationChannel channel : notices.getNotificationChannels()) {
      System.out.println("Channel " + channel.getId() + " (" + channel.getName() + "), importance " + channel.getImportance());
    }
  }
}
