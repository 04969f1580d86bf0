/*
 * Exercises live location sharing for a booking. The location plugin asks for location permission
 * and starts LocationService. The service listens to enabled providers, holds the best recent fix
 * and posts it as JSON, with the WebView's cookies, to the partner API. A MockWebServer serving
 * HTTPS on the local machine answers as that API, so tests can read each request back in order and
 * script the status codes. Looper time drives both the posting schedule and the app's clock, while
 * the network replies arrive in real time; hence the real-time waits.
 */
package in.velrodor.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.getcapacitor.PluginCall;

import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * Location sharing against a local HTTPS stand-in of the partner API. The stand-in listens on
 * https://localhost, the bridge's server URL, so the tests bind port 443 (they run as root).
 * The app's classes are instrumented so that its System.currentTimeMillis follows the looper's
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "in.velrodor.app")
public class LocationTest {
  /**
   * One certificate whose subject alternative name is localhost, used both to serve HTTPS and as
   * the only trusted certificate, so the hostname check passes.
   */
  private static final HeldCertificate LOCALHOST =
      new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
  /**
   * A valid id for the start call, which rejects missing, short, space-containing and 65-character
   * ids.
   */
  private static final String BOOKING = "booking-0001";

  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);
  private final MockWebServer api = new MockWebServer();
  private ActivityController<MainActivity> main;

  @Before
  public void startApi() throws Exception {
    api.useHttps(new HandshakeCertificates.Builder().heldCertificate(LOCALHOST).build().sslSocketFactory());
    ((QueueDispatcher) api.getDispatcher()).setFailFast(new MockResponse.Builder().code(200).build());
    api.start(443);
    // Sets the JVM-wide default factory so that HttpsURLConnection trusts the test certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(LOCALHOST.certificate()).build().sslSocketFactory());
    // GPS on and network off, so only a GPS listener is expected.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
  }

  @After
  public void close() {
    api.close();
    if (main != null) main.pause().stop().destroy();
  }

  private PluginCall call(String method, String options) throws Exception {
    // The activity is launched on the first plugin call only, so service-only tests never start
    // it, and close skips it when it is null.
    if (main == null) main = App.launch(null);
    return App.call(main.get(), "VelrodorLocation", method, options);
  }

  private static void idle(long millis) {
    ShadowLooper.idleMainLooper(millis, MILLISECONDS);
  }

  private static Intent start(String bookingId, String baseUrl) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationService.class);
    if (bookingId != null) intent.putExtra(LocationService.EXTRA_BOOKING_ID, bookingId);
    if (baseUrl != null) intent.putExtra(LocationService.EXTRA_BASE_URL, baseUrl);
    return intent;
  }

  private static ServiceController<LocationService> run(Intent intent) {
    return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
  }

  /** A fix as the GPS gives it, taken ageMillis ago on the app's clock. */
  private void fix(double lat, double lng, float accuracy, long ageMillis) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    fix.setAccuracy(accuracy);
    // Wall-clock time and elapsed realtime are both set back by the same age, so the fix looks
    // ageMillis old on either clock.
    fix.setTime(ShadowSystem.currentTimeMillis() - ageMillis);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000);
    shadowOf(locations).simulateLocation(fix);
    // Idling delivers the simulated fix to the registered listeners.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private RecordedRequest posted() throws InterruptedException {
    // Posts arrive over a real socket, so this waits in real time, up to 5 s, and returns null if
    // none comes.
    return api.takeRequest(5, SECONDS);
  }

  private RecordedRequest nothingPosted() throws InterruptedException {
    // A short real-time wait, used to show that nothing was sent.
    return api.takeRequest(300, MILLISECONDS);
  }

  private static boolean stopsItself(LocationService service) throws InterruptedException {
    // Polls up to 250 times, 20 ms apart, which is about 5 s. It idles the looper each round so
    // that a stop posted back from the sending side can run.
    for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf(service).isStoppedBySelf();
  }

  @Test
  public void startPostsThePositionWithTheWebViewCookiesAndStopEndsIt() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    PluginCall start = call("start", "{\"bookingId\":\"" + BOOKING + "\"}");
    assertTrue(start.getResolved().getBoolean("running"));

    Intent started = shadowOf(main.get()).getNextStartedService();
    assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    assertEquals("https://localhost", started.getStringExtra("baseUrl"));
    // The post should carry this cookie. The response's Set-Cookie then has to be written back
    // into the same store.
    CookieManager.getInstance().setCookie("https://localhost", "sid=one");
    api.enqueue(new MockResponse.Builder().code(200).addHeader("Set-Cookie", "sid=two; Path=/").build());
    LocationService service = run(started).get();
    assertEquals("on_job", shadowOf(service).getLastForegroundNotification().getChannelId());

    fix(12.9716, 77.5946, 8.4f, 0);
    idle(2_000);
    RecordedRequest post = posted();
    assertEquals("POST", post.getMethod());
    assertEquals("/api/v1/partners/jobs/" + BOOKING + "/location", post.getUrl().encodedPath());
    // Coordinates are written with six decimals, and an accuracy of 8.4 m is sent as the whole
    // number 8.
    assertEquals("{\"lat\":12.971600,\"lng\":77.594600,\"accuracyM\":8}", post.getBody().utf8());
    assertEquals("sid=one", post.getHeaders().get("Cookie"));
    // The new cookie is stored after the response arrives, off the test thread, so this polls for
    // up to about 1 s.
    for (int i = 0; i < 50 && !CookieManager.getInstance().getCookie("https://localhost").contains("two"); i++) {
      Thread.sleep(20);
    }
    assertEquals("sid=two", CookieManager.getInstance().getCookie("https://localhost"));

    assertTrue(call("stop", "{}").getResolved() != null);
    // Stop resolves and stops the service that start launched.
    assertEquals(LocationService.class.getName(), shadowOf(main.get()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void startRejectsBadBookingIds() throws Exception {
    // Each of these is rejected with the same message, and no service is started.
    for (String options : new String[] {"{}", "{\"bookingId\":\"short\"}", "{\"bookingId\":\"has spaces 123\"}",
        "{\"bookingId\":\"" + "a".repeat(65) + "\"}"}) {
      assertEquals(options, "bookingId is required", call("start", options).getErrorMessage());
    }
    assertNull(shadowOf(main.get()).getNextStartedService());
  }

  /** Android hands the user's answer to the permission request back to the activity. */
  private String[] answer(boolean granted) {
    // Answers the pending permission request as the system dialog would. A grant is made in the
    // shadow application first, so later permission checks agree with the reported result.
    ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
    if (granted) shadowOf(app).grantPermissions(asked.requestedPermissions);
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // Dispatches the result under the key Android uses for permission requests, so the bridge's
    // pending call receives its answer.
    shadowOf(main.get()).internalCallDispatchActivityResult(
        "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    return asked.requestedPermissions;
  }

  @Test
  public void startAsksForLocationThenStartsOrIsDenied() throws Exception {
    PluginCall denied = call("start", "{\"bookingId\":\"" + BOOKING + "\"}");
    // The call stays unresolved while the permission dialog is pending.
    assertNull(denied.getResolved());
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
        answer(false));
    assertEquals("DENIED", denied.getErrorCode());
    assertNull(shadowOf(main.get()).getNextStartedService());

    PluginCall granted = call("start", "{\"bookingId\":\"" + BOOKING + "\"}");
    answer(true);
    assertTrue(granted.getResolved().getBoolean("running"));
    assertEquals(BOOKING, shadowOf(main.get()).getNextStartedService().getStringExtra("bookingId"));
  }

  /** Android refuses the foreground start, as it does for an app in the background. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class RefusingContext extends ShadowContextImpl {
    @Implementation
    protected ComponentName startForegroundService(Intent service) {
      throw new ForegroundServiceStartNotAllowedException("in the background");
    }
  }

  @Test
  @Config(shadows = RefusingContext.class)
  public void refusedStartIsRejected() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    // A refused foreground start is caught by the plugin and reported as a rejection with code
    // NOT_STARTED.
    assertEquals("NOT_STARTED", call("start", "{\"bookingId\":\"" + BOOKING + "\"}").getErrorCode());
  }

  @Test
  public void serviceStopsWithoutBothExtrasOrOverPlainHttp() {
    // A missing booking id, a missing base URL and a plain http base URL each make the service
    // stop itself on start.
    for (Intent intent : new Intent[] {
        start(null, "https://localhost"), start(BOOKING, null), start(BOOKING, "http://localhost")}) {
      assertTrue(shadowOf(run(intent).get()).isStoppedBySelf());
    }
  }

  @Test
  public void serviceListensToEnabledProvidersUntilDestroyedOrSixHoursPass() {
    ServiceController<LocationService> service = run(start(BOOKING, "https://localhost"));
    // Only the enabled provider gets a listener.
    assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    // At exactly six hours the service is still running. After 15 s more it has stopped itself, so
    // the limit falls somewhere in that span.
    idle(6 * 3_600_000L);
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    idle(15_000);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    // Destroying the service unregisters every location listener.
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void bestFixIsPostedAfter2SecondsThenEvery15() throws Exception {
    ServiceController<LocationService> service = run(start(BOOKING, "https://localhost"));
    fix(1, 1, 10, 0);
    idle(1_900);
    // Nothing is sent before 2 s from the first fix.
    assertNull(nothingPosted());
    idle(100);
    assertEquals("{\"lat\":1.000000,\"lng\":1.000000,\"accuracyM\":10}", posted().getBody().utf8());

    // Posts go out 2 s after the first fix and then every 15 s, at 17 s and 32 s. Between posts, a
    // newer fix replaces the held one unless it is much less accurate and only a little newer, as
    // the notes below show.
    idle(3_000);
    fix(2, 2, 40, 0); // 5 s newer and 30 m worse: kept out
    idle(5_000);
    fix(3, 3, 30, 0); // 20 m worse: taken
    idle(5_000);
    fix(4, 4, 100, 0); // 5 s newer and 70 m worse: kept out
    idle(1_900);
    assertNull(nothingPosted());
    idle(100);
    // At 17 s the held fix is the 30 m one, taken at 10 s.
    assertEquals("{\"lat\":3.000000,\"lng\":3.000000,\"accuracyM\":30}", posted().getBody().utf8());

    idle(14_000);
    fix(5, 5, 100, 0); // 21 s newer: taken whatever its accuracy
    idle(1_000);
    assertEquals("{\"lat\":5.000000,\"lng\":5.000000,\"accuracyM\":100}", posted().getBody().utf8());
    service.destroy();
  }

  @Test
  public void fixOlderThanAMinuteIsNotSent() throws Exception {
    ServiceController<LocationService> service = run(start(BOOKING, "https://localhost"));
    // A fix taken 58.5 s ago is 60.5 s old by the post due 2 s later, so it is over a minute old
    // and nothing is sent.
    fix(1, 1, 10, 58_500);
    idle(2_000);
    assertNull(nothingPosted());
    service.destroy();
  }

  @Test
  public void repeatStartForTheBookingKeepsTheScheduleAndTakesTheNewBase() throws Exception {
    ServiceController<LocationService> service = run(start(BOOKING, "https://localhost"));
    fix(1, 1, 10, 0);
    idle(10_000);
    assertEquals("/api/v1/partners/jobs/" + BOOKING + "/location", posted().getUrl().encodedPath());

    // Restarting for the same booking at 10 s keeps the existing schedule. There is no post at 12
    // s, 2 s after the new fix, but the next regular one goes at 17 s, to the new base including
    // its /v2 path.
    service.withIntent(start(BOOKING, "https://localhost/v2/")).startCommand(0, 2);
    fix(1, 1, 10, 0);
    idle(2_000);
    assertNull(nothingPosted());
    idle(5_000);
    assertEquals("/v2/api/v1/partners/jobs/" + BOOKING + "/location", posted().getUrl().encodedPath());
    service.destroy();
  }

  @Test
  public void refusalForTheEarlierBookingLeavesTheNextOneTracked() throws Exception {
    ServiceController<LocationService> service = postOnce(409, 200);
    assertEquals("/api/v1/partners/jobs/" + BOOKING + "/location", posted().getUrl().encodedPath());
    // Switching to another booking starts a new schedule, so its first fix posts 2 s later, and
    // the 409 answer meant for the old booking does not stop the service.
    service.withIntent(start("booking-0002", "https://localhost")).startCommand(0, 2);
    fix(1, 1, 10, 0);
    idle(2_000);
    // Sends run one at a time, so once this post arrives the refused one has been answered.
    assertEquals("/api/v1/partners/jobs/booking-0002/location", posted().getUrl().encodedPath());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
  }

  private ServiceController<LocationService> postOnce(int... answers) {
    // Answers are used in request order; once they run out, fail-fast returns 200.
    for (int code : answers) api.enqueue(new MockResponse.Builder().code(code).build());
    ServiceController<LocationService> service = run(start(BOOKING, "https://localhost"));
    fix(1, 1, 10, 0);
    idle(2_000);
    return service;
  }

  @Test
  public void expiredSessionIsRefreshedOnceAndRefusalsStopTheService() throws Exception {
    // A 401 answer triggers one refresh of the session, after which the post is sent again; with
    // both answered 200, the service keeps running.
    ServiceController<LocationService> refreshed = postOnce(401, 200, 200);
    assertEquals("/api/v1/partners/jobs/" + BOOKING + "/location", posted().getUrl().encodedPath());
    assertEquals("/api/v1/auth/refresh", posted().getUrl().encodedPath());
    assertEquals("/api/v1/partners/jobs/" + BOOKING + "/location", posted().getUrl().encodedPath());
    // Waits in real time for the retried post's answer to be handled before checking that the
    // service did not stop.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(refreshed.get()).isStoppedBySelf());
    refreshed.destroy();

    // A 401 whose refresh is also refused with 401, or a 403, 404 or 409 on the post, makes the
    // service stop itself.
    for (int[] answers : new int[][] {{401, 401}, {403}, {404}, {409}}) {
      ServiceController<LocationService> refused = postOnce(answers);
      assertTrue(Arrays.toString(answers), stopsItself(refused.get()));
      refused.destroy();
    }
  }
}
