package unnamed;

import com.telnezo.app.MainActivity;
import com.telnezo.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Runs on the background executor: reads the site's update manifest {"versionCode": n, "url": apk}, and for a
 * build newer than 11 downloads the archive into the cache folder the file provider shares, verifies it and
 * hands it to installUpdate on the UI thread. updateChecking is cleared on the UI thread on every path.
 */
public final class UpdateCheckTask implements Runnable {
  private final MainActivity activity;
  private final boolean forceUserCheck;

  public UpdateCheckTask(MainActivity activity, boolean forceUserCheck, int kind) {
    this.activity = activity;
    this.forceUserCheck = forceUserCheck;
  }

  // Fetches a site URL into output, at most limit bytes.
  private static void fetch(String url, OutputStream output, long limit) throws Exception {
    HttpURLConnection connection = MainActivity.openValidatedConnection(url, null);

    try (InputStream input = connection.getInputStream()) {
      MainActivity.copyWithinLimit(input, output, limit);
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public void run() {
    JSONObject manifest;
    long versionCode;

    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      fetch("https://books.example/app-update.json", body, 65536);
      manifest = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
      versionCode = manifest.getLong("versionCode");
    } catch (Exception ignored) {
      finish(forceUserCheck ? R.string.update_failed : 0);
      return;
    }

    if (versionCode <= MainActivity.APP_VERSION_CODE) {
      finish(0);
      return;
    }

    File apk = new File(activity.getCacheDir(), "updates/update.apk");

    try {
      apk.getParentFile().mkdirs();

      try (OutputStream output = new FileOutputStream(apk)) {
        fetch(manifest.getString("url"), output, 209715200);
      }

      activity.verifyDownloadedApk(apk, versionCode);
    } catch (Exception ignored) {
      apk.delete();
      finish(R.string.download_failed);
      return;
    }

    activity.runOnUiThread(() -> {
      activity.updateChecking = false;
      activity.updateFile = apk;
      activity.updateVersionCode = versionCode;
      activity.installUpdate();
    });
  }

  // Clears the busy flag on the UI thread and shows messageId unless it is 0.
  private void finish(int messageId) {
    activity.runOnUiThread(() -> {
      activity.updateChecking = false;

      if (messageId != 0) {
        activity.showToast(messageId);
      }
    });
  }
}
