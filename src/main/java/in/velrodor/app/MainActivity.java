package in.velrodor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /** Whether this activity is resumed. */
  private static volatile boolean onScreen;

  /**
   * volatile, so a reader on another thread sees the latest value.
   */
  static boolean isOnScreen() {
    return onScreen;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate.
    registerPlugin(VelrodorLocationPlugin.class);
    registerPlugin(VelrodorJobPopupPlugin.class);
    registerPlugin(VelrodorFilesPlugin.class);
    super.onCreate(savedInstanceState);
    NotificationChannels.create(this);
    handDownloadsToBrowser();
    openPath(getIntent());
  }

  /** Opens HTTPS downloads in an external app instead of the WebView. */
  private void handDownloadsToBrowser() {
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
      // Downloads other than HTTPS are ignored.
      if (url == null || !url.startsWith("https://")) return;
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException ignored) {
        // No app to hand it to.
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    openPath(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    onScreen = true;
    // With the app on screen, the job card and call alert are no longer needed.
    JobAlert.removeCard(getApplicationContext());
    CallAlert.cancel(getApplicationContext());
  }

  @Override
  public void onPause() {
    // Cleared before super.onPause, so an offer arriving during the pause already counts the app
    // as off screen.
    onScreen = false;
    super.onPause();
  }

  /** Loads the in-app path from the intent, if any, against the server URL. */
  private void openPath(Intent intent) {
    if (intent == null) return;
    String path = intent.getStringExtra(JobAlert.EXTRA_PATH);
    // Only paths starting with a single slash are accepted. A "//host/x" path would be
    // scheme-relative and leave the server origin.
    if (path == null || !path.startsWith("/") || path.startsWith("//")) return;
    // Removed, so the same intent does not load the path a second time.
    intent.removeExtra(JobAlert.EXTRA_PATH);

    String origin = getBridge().getServerUrl();
    if (origin == null || origin.isEmpty()) return;
    String url = origin.replaceAll("/+$", "") + path;
    // Posted to the WebView's own queue, so the load runs on its thread.
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
  }
}
