/*
 * Drives the files plugin's print and share methods through the bridge of a launched MainActivity.
 * Printing is watched through a Robolectric shadow of PrintManager that records the job name or
 * throws a preset failure. Sharing is checked through the file written under the cache directory
 * and the chooser intent the activity tried to start. Each test gets a fresh activity and a reset
 * shadow, and the activity is torn down afterwards.
 */
package in.velrodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilesPluginTest.HostPrintManager.class)
public class FilesPluginTest {
  /** The host's print service as the plugin sees it: records each print job handed to it. */
  @Implements(PrintManager.class)
  public static class HostPrintManager {
    /**
     * The fields are static because Robolectric creates the shadow instance itself; launch resets
     * them so one test's job name or failure cannot carry into the next.
     */
    static String jobName;
    static RuntimeException failure;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      if (failure != null) throw failure;
      jobName = printJobName;
      // Returns no PrintJob; the first test shows the print call still resolves when it gets null
      // back.
      return null;
    }
  }

  private ActivityController<MainActivity> main;

  @Before
  public void launch() {
    HostPrintManager.jobName = null;
    HostPrintManager.failure = null;
    main = App.launch(null);
  }

  @After
  public void close() {
    main.pause().stop().destroy();
  }

  private PluginCall call(String method, String options) throws Exception {
    return App.call(main.get(), "VelrodorFiles", method, options);
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void printHandsTheWebViewToThePrintManagerUnderItsTitle() throws Exception {
    assertTrue(call("print", "{\"title\":\"Invoice 42\"}").getResolved() != null);
    assertEquals("Invoice 42", HostPrintManager.jobName);
    // With no title, the job takes the plugin's default name.
    call("print", "{}");
    assertEquals("Velrodor", HostPrintManager.jobName);

    HostPrintManager.failure = new IllegalStateException("no print service");
    // A failure thrown by the print service becomes a rejection with code NOT_PRINTED instead of
    // escaping.
    assertEquals("NOT_PRINTED", call("print", "{}").getErrorCode());
  }

  @Test
  public void shareSavesTheFileAndOffersItThroughTheFileProvider() throws Exception {
    call("share", "{\"name\":\"invoice 42.pdf\",\"mime\":\"application/pdf\",\"base64\":\"" + base64("first") + "\"}");
    // Takes the first chooser off the queue so that the next getNextStartedActivity returns the
    // one for the second share.
    Intent first = shadowOf(main.get()).getNextStartedActivity();
    assertEquals("application/pdf", first.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

    // Shares the same name again with no mime. The saved file is overwritten with the new
    // contents, and the type falls back to application/octet-stream.
    PluginCall share = call("share", "{\"name\":\"invoice 42.pdf\",\"base64\":\"" + base64("second") + "\"}");
    assertTrue(share.getResolved() != null);
    File saved = new File(main.get().getCacheDir(), "shared/invoice 42.pdf");
    assertEquals("second", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    Intent chooser = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/octet-stream", send.getType());
    // The space in the file name is percent-encoded in the content URI, which the app's file
    // provider serves from the shared folder under the cache.
    assertEquals(Uri.parse("content://in.velrodor.app.fileprovider/shared/invoice%2042.pdf"),
        send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    // The read grant is what lets the receiving app open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void shareRejectsBadNamesMissingContentsAndMalformedBase64() throws Exception {
    String content = base64("x");
    // Missing contents, a name with a parent-directory part, an empty name and a 121-character
    // name all fail the same check with the same message.
    for (String options : new String[] {"{\"name\":\"a.pdf\"}", "{\"name\":\"../x\",\"base64\":\"" + content + "\"}",
        "{\"name\":\"\",\"base64\":\"" + content + "\"}",
        "{\"name\":\"" + "a".repeat(121) + "\",\"base64\":\"" + content + "\"}"}) {
      assertEquals(options, "A file name and its contents are needed", call("share", options).getErrorMessage());
    }
    // Well-formed options with undecodable base64 fail later, when saving, with NOT_SAVED. In
    // every rejected case no chooser is started.
    assertEquals("NOT_SAVED", call("share", "{\"name\":\"a.pdf\",\"base64\":\"@@not base64@@\"}").getErrorCode());
    assertNull(shadowOf(main.get()).getNextStartedActivity());
  }
}
