package com.telnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
  private static final String LOGOUT = "{\"action\":\"logout\"}";

  private static void online(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setDefaultNetworkActive(on);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (on) shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  private MainActivity start() {
    online(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity.mainWebView).performSuccessfulPageLoadClientCallbacks();
    return activity;
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static String loaded(WebView view) {
    return shadowOf(view).getLastLoadedUrl();
  }

  @Test
  public void logoutFromTheSiteClearsAndReloadsTheStartPage() {
    MainActivity activity = start();
    CookieManager.getInstance().setCookie("https://books.example/", "session=1");
    SupportLibReflectionUtil.postMessage(activity.mainWebView, "https://books.example", true, LOGOUT);
    assertTrue(activity.sessionClearing);
    assertEquals("about:blank", loaded(activity.mainWebView));

    ShadowLooper.idleMainLooper();
    assertFalse(activity.sessionClearing);
    assertNull(CookieManager.getInstance().getCookie("https://books.example/"));
    assertFalse(activity.getSharedPreferences("telnezo_lifecycle", Context.MODE_PRIVATE).getBoolean("clearing", true));
    assertEquals("https://books.example/", loaded(activity.mainWebView));
    assertTrue(shadowOf(activity.mainWebView).getLastEvaluatedJavascript().contains("telnezo-native-ready"));
  }

  @Test
  public void logoutFromAnotherOriginOrASubFrameDoesNothing() {
    MainActivity activity = start();
    SupportLibReflectionUtil.postMessage(activity.mainWebView, "https://evil.example", true, LOGOUT);
    SupportLibReflectionUtil.postMessage(activity.mainWebView, "https://books.example", false, LOGOUT);
    ShadowLooper.idleMainLooper();
    assertFalse(activity.sessionClearing);
    assertEquals("https://books.example/", loaded(activity.mainWebView));
  }

  @Test
  public void offlineShowsThePanelAndTheLibraryFromAssets() throws Exception {
    MainActivity activity = start();
    online(false);
    activity.navigateTo("https://books.example/?book=b1");
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());

    activity.offlineContent.getChildAt(3).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("https://books.example/offline-library.html", loaded(activity.mainWebView));
    assertTrue(activity.offlineMode);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
    byte[] page = client.shouldInterceptRequest(activity.mainWebView, request(loaded(activity.mainWebView))).getData().readAllBytes();
    assertTrue(new String(page, "UTF-8").contains("Offline library"));

    // A failed page load shows the panel; the network coming back reloads the page that failed.
    client.onReceivedError(activity.mainWebView, request("https://books.example/?book=b2"), null);
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    online(true);
    activity.networkCallback.onAvailable(null);
    ShadowLooper.idleMainLooper();
    assertEquals("https://books.example/?book=b2", loaded(activity.mainWebView));
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
  }

  @Test
  public void aForeignLinkOpensTheOverlay() {
    MainActivity activity = start();
    WebViewClient client = shadowOf(activity.mainWebView).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, request("https://other.example/page")));
    assertNotNull(activity.overlayWebView);
    assertEquals("https://other.example/page", loaded(activity.overlayWebView));
    assertFalse(client.shouldOverrideUrlLoading(activity.mainWebView, request("https://books.example/about")));
  }

  @Test
  public void onlyReaderPagesAreSecure() {
    MainActivity activity = start();
    activity.navigateTo("https://books.example/reader?book=b1");
    ShadowLooper.idleMainLooper();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    activity.navigateTo("https://books.example/");
    ShadowLooper.idleMainLooper();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }
}
