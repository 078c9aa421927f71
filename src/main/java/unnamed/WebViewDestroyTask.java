/*
 * Runnable that destroys its WebView when run, but only if it was constructed with kind 1; any
 * other kind does nothing.
 */
package unnamed;

import android.webkit.WebView;

public final class WebViewDestroyTask implements Runnable {
  private final int kind;
  private final WebView webView;

  public WebViewDestroyTask(int kind, WebView webView) {
    this.kind = kind;
    this.webView = webView;
  }

  @Override
  public void run() {
    switch (kind) {
      case 1:
        webView.destroy();
        break;
    }
  }
}
