/*
 * Holds the provider boundary object for one WebView in a public final field.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderAdapter {
  public final WebViewProviderBoundaryInterface impl;

  public WebViewProviderAdapter(WebViewProviderBoundaryInterface impl) {
    this.impl = impl;
  }
}
