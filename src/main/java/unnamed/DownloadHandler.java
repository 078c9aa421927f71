/*
 * Receives WebView download requests and passes those from the primary view to the activity's
 * export, labelled either epub or pdf.
 */
package unnamed;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.telnezo.app.MainActivity;

public final class DownloadHandler implements DownloadListener {
  private final MainActivity activity;
  private final boolean primary;

  public DownloadHandler(MainActivity activity, boolean primary) {
    this.activity = activity;
    this.primary = primary;
  }

  // Downloads of the site view go to the export flow, which accepts export URLs only.
  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    if (!primary) {
      return;
    }

    // Epub when the URL's format query is epub or the MIME type mentions epub; for example,
    // ?format=epub gives epub whatever the type, and anything else gives pdf.
    boolean epub = "epub".equals(Uri.parse(url).getQueryParameter("format")) || (mimetype != null && mimetype.contains("epub"));

    activity.startDownload(url, URLUtil.guessFileName(url, contentDisposition, mimetype), epub ? "epub" : "pdf");
  }
}
