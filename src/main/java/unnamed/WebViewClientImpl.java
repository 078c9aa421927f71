package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnezo.app.MainActivity;

public final class WebViewClientImpl extends WebViewClient implements ValueCallback<Boolean> {
  private final MainActivity activity;
  private final boolean primary;
  // Set for the stand-in view of a window the page opens: its first URL is routed like a link.
  private final WebView opener;
  // A main-frame load error: the offline panel stays until the next page starts.
  private boolean failed;

  public WebViewClientImpl(MainActivity activity, boolean primary) {
    this(activity, primary, null);
  }

  WebViewClientImpl(MainActivity activity, boolean primary, WebView opener) {
    this.activity = activity;
    this.primary = primary;
    this.opener = opener;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    String url = request.getUrl().toString();

    if (opener != null) {
      if (!activity.shouldOverrideUrl(url, primary)) {
        if (primary) {
          activity.navigateTo(url);
        } else {
          opener.loadUrl(url);
        }
      }

      activity.rootLayout.post(new WebViewDestroyTask(1, view));
      return true;
    }

    // Frames inside a page load where they are.
    return request.isForMainFrame() && activity.shouldOverrideUrl(url, primary);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    return activity.offlineResource(request.getUrl().toString());
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    if (!primary || opener != null) {
      return;
    }

    failed = false;
    activity.progressBar.setVisibility(View.VISIBLE);

    // Screenshots are blocked on reader pages only.
    if (AppUtils.isReaderUrl(url)) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (!primary || opener != null) {
      return;
    }

    activity.progressBar.setVisibility(View.GONE);

    // A session clear ends once about:blank has replaced the signed-in page.
    if (activity.sessionClearing) {
      if ("about:blank".equals(url)) {
        CookieManager.getInstance().removeAllCookies(this);
      }

      return;
    }

    if (failed || !AppUtils.isTelnezoHttpsUrl(url)) {
      return;
    }

    activity.offlinePanel.setVisibility(View.GONE);
    view.setVisibility(View.VISIBLE);
    activity.offlineMode = url.contains("/offline-");
    activity.notifyPlatformReady();
    activity.announcedUrl = view.getUrl();
    activity.sendPushTokenIfAvailable();
  }

  // The cookies are gone: web storage follows, the clear is recorded as done (its reason stays
  // for notifyPlatformReady) and the start page loads.
  @Override
  public void onReceiveValue(Boolean removed) {
    if (!activity.sessionClearing || activity.isDestroyed()) {
      return;
    }

    CookieManager.getInstance().flush();
    WebStorage.getInstance().deleteAllData();
    activity.getSharedPreferences("telnezo_lifecycle", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("clearing", false)
      .commit();
    activity.sessionClearing = false;
    activity.navigateTo(MainActivity.URL);
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    if (primary && opener == null && request.isForMainFrame()) {
      failed = true;
      activity.showOfflinePage(request.getUrl().toString());
    }
  }
}
