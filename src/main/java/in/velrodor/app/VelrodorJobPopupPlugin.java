/*
 * Gives the web layer two bridge calls: one reports whether the app may draw over other apps,
 * using JobAlert's check, and the other opens the system screen where that leave is granted. The
 * web layer can check, ask, then check again.
 */
package in.velrodor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The web layer's handle on the floating job card, which needs leave to draw over other apps. */
@CapacitorPlugin(name = "VelrodorJobPopup")
public class VelrodorJobPopupPlugin extends Plugin {
  /** Resolves {"granted": true} when the card may be drawn over other apps. */
  @PluginMethod
  public void canDrawOverApps(PluginCall call) {
    JSObject out = new JSObject();
    out.put("granted", JobAlert.canDrawOverApps(getContext()));
    call.resolve(out);
  }

  /** Opens Android's "display over other apps" screen for this package. */
  @PluginMethod
  public void openOverlaySettings(PluginCall call) {
    Context context = getContext();
    // FLAG_ACTIVITY_NEW_TASK lets the launch work even when getContext() is not an activity
    // context.
    Intent intent =
        new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    // Resolves at once and does not wait for the user's choice, so the web layer must call
    // canDrawOverApps again to learn the outcome.
    call.resolve();
  }
}
