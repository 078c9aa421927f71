/*
 * Feature flags checked against the list of feature names that the loaded WebView provider
 * reports. Each flag holds only its name and asks the provider again on every call.
 */
package unnamed;

import java.util.Arrays;

public final class WebViewFeatureFlags {
  public static final WebViewFeatureFlags webMessageListener = new WebViewFeatureFlags("WEB_MESSAGE_LISTENER");
  public static final WebViewFeatureFlags adapterCaching = new WebViewFeatureFlags("CACHE_PROVIDER");
  public static final WebViewFeatureFlags messageArrayBuffer = new WebViewFeatureFlags("WEB_MESSAGE_ARRAY_BUFFER");

  private final String name;

  public WebViewFeatureFlags(String name) {
    this.name = name;
  }

  public boolean isSupported() {
    return isFeatureSupported(name);
  }

  // A feature is supported when the WebView provider reports it.
  public static boolean isFeatureSupported(String feature) {
    WebViewFactory factory = WebViewFactoryHolder.factory;

    // A null factory, which means the glue class was not found, counts as unsupported; otherwise
    // the name must match exactly.
    return factory != null && Arrays.asList(factory.getFeatures()).contains(feature);
  }
}
