// Stand-in for Capacitor's BridgeActivity (com.capacitorjs:core), which no registry here serves.
// It hosts a real WebView and the plugins that the app registers before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    // Only plugins passed to registerPlugin are created; Capacitor's activity also loads those
    // listed in the app's generated plugin list.
    bridge = new Bridge(this, webView, pluginClasses);
  }

  public Bridge getBridge() {
    return bridge;
  }

  /** Android hands the answer to a permission request back here; the bridge resumes the call. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onRequestPermissionsResult(requestCode);
  }
}
