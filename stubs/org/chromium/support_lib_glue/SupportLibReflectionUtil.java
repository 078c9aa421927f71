/*
 * Stand-in for the WebView provider's support-library glue (org.chromium.support_lib_glue, shipped in
 * the WebView APK and found by class name). There is no Chromium here. It answers what the app asks of
 * the provider (supported features, a provider per WebView, addWebMessageListener), and postMessage
 * is the page's side for runs and tests: it delivers text the way a frame's
 * window.<name>.postMessage(text) would, to the listeners on that WebView whose origin rules allow
 * the frame's origin.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
  static final String[] FEATURES = {
    "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "SERVICE_WORKER_BASIC_USAGE", "CACHE_PROVIDER"
  };
  // Per WebView, its listeners as {name, origin rules, listener handler}.
  static final Map<WebView, List<Object[]>> listeners = new WeakHashMap<>();

  public static InvocationHandler createWebViewProviderFactory() {
    return new GlueObject(0, null);
  }

  // Call on the UI thread, as WebView does.
  public static void postMessage(WebView view, String origin, boolean isMainFrame, String text) {
    List<Object[]> registered = listeners.get(view);

    if (registered == null) {
      return;
    }

    for (Object[] entry : new ArrayList<>(registered)) {
      List<String> rules = Arrays.asList((String[]) entry[1]);

      if (rules.contains(origin) || rules.contains("*")) {
        BoundaryInterfaceReflectionUtil
          .castToSuppLibClass(WebMessageListenerBoundaryInterface.class, (InvocationHandler) entry[2])
          .onPostMessage(view, new GlueObject(2, text), Uri.parse(origin), isMainFrame, new GlueObject(4, null));
      }
    }
  }
}
