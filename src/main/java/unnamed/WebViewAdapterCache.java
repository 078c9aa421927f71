package unnamed;

import android.webkit.WebView;

import java.util.WeakHashMap;

public final class WebViewAdapterCache {
  // An entry goes with its WebView.
  public static final WeakHashMap<WebView, WebViewProviderAdapter> adapters = new WeakHashMap<>();
}
