package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.telnezo.app.MainActivity;

// The app's service-worker client: worker requests get the same offline files as pages.
public final class ObjectWrapper {
  private final MainActivity activity;

  public ObjectWrapper(MainActivity activity) {
    this.activity = activity;
  }

  public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
    return activity.offlineResource(request.getUrl().toString());
  }
}
