/*
 * Routes each launcher result to the activity by kind. A file chooser answer goes to the pending
 * WebView callback. A permission answer either fetches account state or reports a native error. A
 * return from the install screen retries the update. A save-as answer streams the export into the
 * chosen document on the background executor.
 */
package unnamed;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.telnezo.app.MainActivity;
import com.telnezo.app.R;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

// 0 carries the activity for the page bridge; 1 the export's save-as document; 2 the file chooser's
// answer; 3 the notification permission answer; 4 the return from the install-permission screen.
public final class ActivityCallbacks implements ResultCallback {
  public final MainActivity activity;
  private final int kind;

  public ActivityCallbacks(MainActivity activity, int kind) {
    this.activity = activity;
    this.kind = kind;
  }

  @Override
  public void onResult(Object result) {
    switch (kind) {
      case 1:
        saveExport((Instrumentation.ActivityResult) result);
        break;
      case 2: {
        Instrumentation.ActivityResult answer = (Instrumentation.ActivityResult) result;
        ValueCallback callback = activity.fileChooserCallback;
        // The pending callback is cleared before use, so a later answer finds null and cannot
        // deliver twice.
        activity.fileChooserCallback = null;

        if (callback != null) {
          // parseResult gives null for a cancelled pick, which tells the page that nothing was
          // chosen.
          callback.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(answer.getResultCode(), answer.getResultData())
          );
        }
        break;
      }
      case 3:
        // Cleared first, whatever the answer, so the question can be asked again.
        activity.notificationAsked = false;

        if (Boolean.TRUE.equals(result)) {
          activity.fetchAccountState();
        } else {
          activity.sendNativeError("notifications-denied");
        }
        break;
      case 4:
        // Below API 26 there is no per-app install permission, so the update goes ahead directly;
        // otherwise it goes ahead only once the user allowed it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
          activity.installUpdate();
        }
        break;
      default:
        break;
    }
  }

  // The export fields are cleared whatever the answer. A chosen document gets the export's bytes on
  // the background thread; a change of push session stops the copy.
  private void saveExport(Instrumentation.ActivityResult answer) {
    String url = activity.downloadUrl;
    String cookie = activity.downloadCookie;
    activity.downloadUrl = null;
    activity.downloadName = null;
    activity.downloadMime = null;
    activity.downloadCookie = null;

    Uri document =
      answer.getResultCode() == Activity.RESULT_OK && answer.getResultData() != null
        ? answer.getResultData().getData()
        : null;

    if (url == null || document == null) {
      return;
    }

    // Set before the copy starts and cleared on the UI thread after it ends, whether or not it
    // succeeded.
    activity.downloadLocked = true;
    // Read on the calling thread, so copyForSession gets the epoch the export began in.
    String epoch = PushRegistrationUtil.getEpoch(activity);

    activity.backgroundExecutor.execute(() -> {
      boolean saved = false;
      HttpURLConnection connection = null;

      // The document stream is closed by try-with-resources; the connection is disconnected in
      // finally only if opening it succeeded.
      try (OutputStream output = activity.getContentResolver().openOutputStream(document)) {
        connection = MainActivity.openValidatedConnection(url, cookie);
        activity.copyForSession(new BufferedInputStream(connection.getInputStream()), output, epoch);
        saved = true;
      } catch (Exception ignored) {
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }

      // Copied to an effectively final local so the UI lambda can read it.
      boolean done = saved;
      activity.runOnUiThread(() -> {
        activity.downloadLocked = false;

        if (!done) {
          activity.showToast(R.string.download_failed);
        }
      });
    });
  }
}
