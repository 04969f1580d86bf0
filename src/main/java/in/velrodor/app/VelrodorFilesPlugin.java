/*
 * Gives the web layer two native actions through Capacitor. print hands the bridge's WebView to
 * Android's print framework on the UI thread. share decodes base64 contents into a file under the
 * cache's "shared" directory, exposes it as a FileProvider content URI and opens a share chooser
 * that grants read access. Each method resolves the call on success or rejects it with an error
 * code.
 */
package in.velrodor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/** Native print and share helpers for the web layer. */
@CapacitorPlugin(name = "VelrodorFiles")
public class VelrodorFilesPlugin extends Plugin {
  /** Opens Android's print dialog for the current web view. */
  @PluginMethod
  public void print(PluginCall call) {
    // The same title names both the print job and the document adapter.
    String title = call.getString("title", "Velrodor");

    // WebView methods must run on the UI thread, so the call is resolved or rejected only from
    // inside this runnable.
    getActivity()
        .runOnUiThread(
            () -> {
              try {
                WebView webView = getBridge().getWebView();
                PrintManager printManager =
                    (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(title);
                printManager.print(title, adapter, new PrintAttributes.Builder().build());
                // This resolves as soon as the job is handed to PrintManager, before the user
                // finishes or cancels the dialog.
                call.resolve();
              } catch (RuntimeException e) {
                call.reject("Could not print", "NOT_PRINTED", e);
              }
            });
  }

  @PluginMethod
  public void share(PluginCall call) {
    String fileName = call.getString("name", "velrodor-file");
    String mime = call.getString("mime", "application/octet-stream");
    String base64 = call.getString("base64");

    // The name is limited to 1 to 120 letters, digits, dots, underscores, spaces and hyphens,
    // which excludes path separators. The default "velrodor-file" passes.
    if (base64 == null || !fileName.matches("[A-Za-z0-9._ -]{1,120}")) {
      call.reject("A file name and its contents are needed");
      return;
    }

    try {
      // Stage the file in the cache before sharing it through the FileProvider.
      File directory = new File(getContext().getCacheDir(), "shared");
      if (!directory.exists() && !directory.mkdirs()) {
        throw new IllegalStateException("no cache dir");
      }

      // FileOutputStream truncates an existing file, so sharing a second file with the same name
      // replaces the first.
      File file = new File(directory, fileName);
      try (FileOutputStream stream = new FileOutputStream(file)) {
        // Base64.decode throws IllegalArgumentException on malformed input, and the catch below
        // reports that as NOT_SAVED.
        stream.write(Base64.decode(base64, Base64.DEFAULT));
      }

      // getUriForFile throws if no provider with this authority covers the shared cache directory;
      // that also ends in NOT_SAVED.
      Uri uri =
          FileProvider.getUriForFile(
              getContext(), getContext().getPackageName() + ".fileprovider", file);

      Intent send =
          new Intent(Intent.ACTION_SEND)
              .setType(mime)
              .putExtra(Intent.EXTRA_STREAM, uri)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Intent chooser = Intent.createChooser(send, fileName);
      // The chooser is started from the plugin context rather than an activity, which requires
      // NEW_TASK.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(chooser);
      call.resolve();
    } catch (Exception e) {
      call.reject("Could not save the file", "NOT_SAVED", e);
    }
  }
}
