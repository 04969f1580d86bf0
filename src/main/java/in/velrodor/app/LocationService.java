package in.velrodor.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground service that posts the partner's position for an active job to the server, using the WebView's cookies. */
public class LocationService extends Service implements LocationListener {

  /**
   * Both extras are required; a start without them stops the service.
   */
  static final String EXTRA_BOOKING_ID = "bookingId";
  static final String EXTRA_BASE_URL = "baseUrl";

  private static final String TAG = "VelrodorLocation";
  private static final int NOTIFICATION_ID = 4201;

  /** How often the latest fix is posted. */
  private static final long SEND_EVERY_MS = 15_000L;

  /** Fixes older than this are not sent. */
  private static final long MAX_FIX_AGE_MS = 60_000L;

  /** The service stops itself after six hours. */
  private static final long MAX_RUN_MS = 6 * 60 * 60_000L;

  /**
   * Ticks and location callbacks run on the main looper. Posts go through one io thread, so at
   * most one send runs at a time.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  private LocationManager locationManager;
  private String bookingId;
  private String baseUrl;
  private long startedAt;

  /** The best fix seen so far. Written on the main looper, read on the io thread. */
  private volatile Location best;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String incomingBooking = intent == null ? null : intent.getStringExtra(EXTRA_BOOKING_ID);
    String incomingBase = intent == null ? null : intent.getStringExtra(EXTRA_BASE_URL);
    // Only an HTTPS base is accepted, so the WebView's cookies are never sent over plain HTTP.
    if (incomingBooking == null || incomingBase == null || !incomingBase.startsWith("https://")) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Runs on every start, including a repeat for the same booking.
    startInForeground();

    // A repeat for the same booking keeps the listeners, the schedule and the six-hour clock; only
    // the base URL is replaced.
    boolean sameBooking = incomingBooking.equals(bookingId);
    bookingId = incomingBooking;
    baseUrl = incomingBase.replaceAll("/+$", "");

    if (!sameBooking) {
      startedAt = System.currentTimeMillis();
      best = null;
      listen();
      handler.removeCallbacks(tick);
      // The first send comes about 2 s after start, leaving time for a first fix.
      handler.postDelayed(tick, 2_000L);
    }
    // Not restarted after an OS kill: a restarted service would have no booking id.
    return START_NOT_STICKY;
  }

  private void startInForeground() {
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(this, NotificationChannels.ON_JOB)
      .setSmallIcon(R.drawable.ic_stat_velrodor)
      .setContentTitle(getString(R.string.on_job_title))
      .setContentText(getString(R.string.on_job_text))
      .setContentIntent(tap)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  private void listen() {
    locationManager = getSystemService(LocationManager.class);
    if (locationManager == null) {
      return;
    }
    // Cleared first, so switching bookings does not register this listener twice.
    locationManager.removeUpdates(this);

    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      try {
        if (locationManager.isProviderEnabled(provider)) {
          locationManager.requestLocationUpdates(provider, 5_000L, 0f, this, Looper.getMainLooper());
        }
      } catch (SecurityException | IllegalArgumentException e) {
        Log.w(TAG, "No " + provider + " updates: " + e.getMessage());
      }
    }
  }

  @Override
  public void onLocationChanged(Location fix) {
    // With the current fix at 10 m: a 30 m fix within 20 s replaces it (30 ≤ 35), a 40 m one does
    // not, and a 40 m fix 21 s later does.
    Location current = best;
    // A newer fix replaces the current one unless it is both recent and much less accurate.
    if (current == null
        || fix.getTime() - current.getTime() > 20_000L
        || fix.getAccuracy() <= current.getAccuracy() + 25f) {
      best = fix;
    }
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // 6 h is 21,600,000 ms, counted from the start for this booking.
      if (System.currentTimeMillis() - startedAt > MAX_RUN_MS) {
        stopSelf();
        return;
      }
      Location fix = best;
      if (fix != null && System.currentTimeMillis() - fix.getTime() < MAX_FIX_AGE_MS) {
        // The booking and base are taken now, so a send still queued when another booking starts
        // posts for the booking it was made for.
        String booking = bookingId;
        String base = baseUrl;
        io.execute(() -> send(fix, booking, base));
      }
      // Rescheduled whatever happened above; the service keeps ticking until it stops itself or is
      // destroyed.
      handler.postDelayed(this, SEND_EVERY_MS);
    }
  };

  private void send(Location fix, String booking, String base) {
    // Locale.ROOT keeps '.' as the decimal separator: 12.9716, 77.5946 with accuracy 8.4 gives
    // "lat":12.971600,"lng":77.594600,"accuracyM":8.
    String body = String.format(
      Locale.ROOT,
      "{\"lat\":%.6f,\"lng\":%.6f,\"accuracyM\":%d}",
      fix.getLatitude(), fix.getLongitude(), Math.round(fix.getAccuracy()));

    String url = base + "/api/v1/partners/jobs/" + booking + "/location";
    int status = post(url, body);

    // One session refresh and one retry on an expired session.
    if (status == 401 && refreshSession(base)) {
      status = post(url, body);
    }

    // These answers mean the job can no longer be tracked; they stop the service only while it still
    // tracks that booking.
    if (status == 401 || status == 403 || status == 404 || status == 409) {
      Log.i(TAG, "Stopping: server answered " + status);
      handler.post(() -> {
        if (booking.equals(bookingId)) stopSelf();
      });
    }
  }

  private boolean refreshSession(String base) {
    // Counts only a 200; any cookies the refresh sets are stored by post.
    return post(base + "/api/v1/auth/refresh", "{}") == 200;
  }

  /** Posts JSON with the WebView's cookies and returns the status code, or -1 on an I/O error. */
  private int post(String url, String json) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");

      String cookies = CookieManager.getInstance().getCookie(url);
      if (cookies != null) {
        connection.setRequestProperty("Cookie", cookies);
      }

      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      // A network failure here raises IOException and is reported as -1.
      int status = connection.getResponseCode();

      // Pass any new cookies back to the WebView.
      storeCookies(url, connection.getHeaderFields());
      return status;
    } catch (IOException e) {
      return -1;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private void storeCookies(String url, Map<String, List<String>> headers) {
    CookieManager cookies = CookieManager.getInstance();
    boolean any = false;
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      // The status line has a null key; header names are compared ignoring case.
      if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) {
        continue;
      }
      for (String value : header.getValue()) {
        cookies.setCookie(url, value);
        any = true;
      }
    }
    if (any) {
      // Flushes only when something changed, writing the cookies to storage.
      cookies.flush();
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onDestroy() {
    handler.removeCallbacks(tick);
    if (locationManager != null) {
      locationManager.removeUpdates(this);
    }
    // shutdownNow interrupts a send in progress and drops any queued sends.
    io.shutdownNow();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
