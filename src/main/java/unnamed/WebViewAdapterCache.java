package unnamed;

import java.util.WeakHashMap;

public final class WebViewAdapterCache {
  // WebView -> WebViewProviderAdapter; an entry goes with its WebView.
  public static final WeakHashMap adapters = new WeakHashMap();
}
