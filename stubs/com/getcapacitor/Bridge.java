// Stand-in for Capacitor's Bridge (com.capacitorjs:core), which no registry here serves.
// It joins the WebView, which plays the web layer, to the plugins: one instance per registered
// class, reached by its @CapacitorPlugin name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
  /** Capacitor's default origin for the app's web content. */
  private static final String SERVER_URL = "https://localhost";

  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  /** Calls waiting for a permission answer, by request code. */
  private final Map<Integer, Waiting> waiting = new HashMap<>();
  private int nextRequestCode = 1;

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + pluginClass.getName(), e);
      }
    }
    // Always loads this fixed origin; Capacitor's bridge builds its start URL from the app's
    // config, with this origin only as the default.
    webView.loadUrl(SERVER_URL);
  }

  public WebView getWebView() {
    return webView;
  }

  public String getServerUrl() {
    return SERVER_URL;
  }

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  /** The plugin registered under this name, or null. */
  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** What the web layer does: calls a plugin's @PluginMethod by name. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    try {
      method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
    } catch (NoSuchMethodException ignored) {
    }
    if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
      call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
      return;
    }
    invoke(plugin, method, call);
  }

  void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
    int requestCode = nextRequestCode++;
    waiting.put(requestCode, new Waiting(plugin, call, callbackName));
    activity.requestPermissions(permissions, requestCode);
  }

  /** Resumes the waiting call in its plugin's @PermissionCallback method, private ones included. */
  void onRequestPermissionsResult(int requestCode) {
    Waiting pending = waiting.remove(requestCode);
    if (pending == null) return;
    try {
      Method callback = pending.plugin.getClass().getDeclaredMethod(pending.callbackName, PluginCall.class);
      if (!callback.isAnnotationPresent(PermissionCallback.class)) {
        throw new IllegalStateException(callback + " is not a @PermissionCallback");
      }
      callback.setAccessible(true);
      invoke(pending.plugin, callback, pending.call);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void invoke(Plugin plugin, Method method, PluginCall call) {
    try {
      method.invoke(plugin, call);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException
          ? (RuntimeException) e.getCause()
          : new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private record Waiting(Plugin plugin, PluginCall call, String callbackName) {}
}
