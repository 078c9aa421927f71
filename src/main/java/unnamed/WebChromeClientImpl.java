/*
 * WebChromeClient for the activity's web views. Only a client made with primary set drives the
 * progress bar. File chooser requests go through the activity's picker launcher, with one pending
 * callback at a time. A window the page opens gets a new WebView whose client routes its first
 * URL, and primary is passed on to that client.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telnezo.app.MainActivity;
import com.telnezo.app.R;

public final class WebChromeClientImpl extends WebChromeClient {
  private final MainActivity activity;
  private final boolean primary;

  public WebChromeClientImpl(MainActivity activity, boolean primary) {
    this.activity = activity;
    this.primary = primary;
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    // Progress runs from 0 to 100 and only mirrors the primary view's loads; other views leave the
    // bar alone.
    if (primary) {
      activity.progressBar.setProgress(newProgress);
    }
  }

  // One chooser at a time: an older request is answered with null.
  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
    if (activity.fileChooserCallback != null) {
      activity.fileChooserCallback.onReceiveValue(null);
    }

    activity.fileChooserCallback = callback;

    try {
      activity.filePickerLauncher.launch(params.createIntent());
    } catch (ActivityNotFoundException ignored) {
      // The field is cleared before answering, so a later chooser won't answer this finished
      // callback a second time.
      activity.fileChooserCallback = null;
      callback.onReceiveValue(null);
      activity.showToast(R.string.action_unavailable);
    }

    // Returning true tells WebView the callback is taken and will be answered.
    return true;
  }

  // A new window gets a stand-in view whose first URL goes through shouldOverrideUrl.
  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    WebView target = new WebView(activity);

    target.setWebViewClient(new WebViewClientImpl(activity, primary, view));
    ((WebView.WebViewTransport) resultMsg.obj).setWebView(target);
    // Sending the message with the view set in its transport completes the new window.
    resultMsg.sendToTarget();

    return true;
  }
}
