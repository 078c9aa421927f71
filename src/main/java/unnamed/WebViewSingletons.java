/*
 * Process-wide holder of one ServiceWorkerHolder, created when this class initializes.
 */
package unnamed;

public final class WebViewSingletons {
  public static final ServiceWorkerHolder serviceWorker = new ServiceWorkerHolder();
}
