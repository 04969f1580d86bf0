/*
 * Starts and stops LocationService for one booking on behalf of the web layer. start checks the
 * booking id and the location permission alias. If permission is missing it requests it and
 * resumes in afterLocationPermission. It then starts the service in the foreground with the
 * booking id and the bridge's server URL. stop stops the service unconditionally.
 */
package in.velrodor.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Starts and stops background location sharing for a booking. */
@CapacitorPlugin(
    name = "VelrodorLocation",
    permissions = {
      @Permission(
          alias = "location",
          strings = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
          })
    })
public class VelrodorLocationPlugin extends Plugin {
  /** Accepted shape of a booking id. */
  private static final String BOOKING_ID = "[A-Za-z0-9-]{8,64}";

  @PluginMethod
  public void start(PluginCall call) {
    String bookingId = call.getString("bookingId");
    // An id such as "ab12-cd34" (8 characters) passes, while "abc" (too short) or one containing
    // "_" is rejected.
    if (bookingId == null || !bookingId.matches(BOOKING_ID)) {
      call.reject("bookingId is required");
      return;
    }

    if (getPermissionState("location") != PermissionState.GRANTED) {
      // Capacitor stores the call and later invokes the method with this exact name, so renaming
      // that method breaks the flow.
      requestPermissionForAlias("location", call, "afterLocationPermission");
      return;
    }

    startService(call, bookingId);
  }

  @PermissionCallback
  private void afterLocationPermission(PluginCall call) {
    // The state is checked again because the user may have denied the request.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Location permission denied", "DENIED");
      return;
    }
    // The request comes back with its original options, so it carries the booking id.
    startService(call, call.getString("bookingId"));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Context context = getContext();
    // stopService on a service that is not running does nothing, so stop always resolves.
    context.stopService(new Intent(context, LocationService.class));
    call.resolve();
  }

  private void startService(PluginCall call, String bookingId) {
    Context context = getContext();
    Intent intent =
        new Intent(context, LocationService.class)
            .putExtra(LocationService.EXTRA_BOOKING_ID, bookingId)
            .putExtra(LocationService.EXTRA_BASE_URL, getBridge().getServerUrl());

    try {
      ContextCompat.startForegroundService(context, intent);
    } catch (RuntimeException e) {
      // The foreground start can be refused; report it instead of pretending it is on.
      call.reject("Could not start location sharing", "NOT_STARTED", e);
      return;
    }

    JSObject out = new JSObject();
    // "running" only means the foreground start was accepted, not that a location has been sent
    // yet.
    out.put("running", true);
    call.resolve(out);
  }
}
