/*
 * Platform ServiceWorkerClient that forwards each intercepted worker request to an ObjectWrapper
 * and returns its response. A null response lets the request load normally.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public final class ServiceWorkerClientAdapter extends ServiceWorkerClient {
  private final ObjectWrapper client;

  public ServiceWorkerClientAdapter(ObjectWrapper client) {
    this.client = client;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
    return client.shouldInterceptRequest(request);
  }
}
