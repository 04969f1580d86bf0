// Stand-in for Capacitor's Plugin base class (com.capacitorjs:core), which no registry here serves.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
  private Bridge bridge;

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getContext();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** GRANTED when the context holds every permission of the alias in @CapacitorPlugin. */
  public PermissionState getPermissionState(String alias) {
    for (String permission : permissions(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        // Any missing permission gives DENIED; Capacitor's plugin can instead report PROMPT or
        // PROMPT_WITH_RATIONALE.
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks for the alias's permissions; the answer resumes the call in the named @PermissionCallback. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    // Goes through an Activity request code, where Capacitor uses an activity result launcher.
    bridge.requestPermissions(this, permissions(alias), call, callbackName);
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        return permission.strings();
      }
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }
}
