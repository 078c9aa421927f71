/*
 * Interface for the provider-side factory. It reports feature names, wraps a WebView in a provider
 * boundary object, and hands out the statics and webkit-to-compat converter boundaries.
 */
package unnamed

import android.webkit.WebView
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

// The WebView provider's factory as the app sees it (WebViewFactoryHolder.factory).
interface WebViewFactory {
    fun getFeatures(): Array<String>

    fun createWebView(webView: WebView): WebViewProviderBoundaryInterface

    fun getStatics(): StaticsBoundaryInterface

    fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface
}
