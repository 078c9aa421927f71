package unnamed;

import android.webkit.ServiceWorkerController;

public final class ServiceWorkerHolder {
  // The platform ServiceWorkerController, fetched on first use.
  public ServiceWorkerController controller;
}
