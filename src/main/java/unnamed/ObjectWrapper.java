package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.telnezo.app.MainActivity;

// The app's service-worker client: worker requests get the same offline files as pages.
public final class ObjectWrapper {
  private final Object target;

  public ObjectWrapper(Object target) {
    this.target = target;
  }

  public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
    return ((MainActivity) target).offlineResource(request.getUrl().toString());
  }
}
