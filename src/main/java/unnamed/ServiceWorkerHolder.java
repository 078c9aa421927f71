package unnamed;

public final class ServiceWorkerHolder {
  // The platform ServiceWorkerController, fetched on first use.
  public Object controller;
}
