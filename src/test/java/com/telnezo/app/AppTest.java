/*
 * Robolectric tests that drive MainActivity through its WebView and check what it loads, shows,
 * starts and evaluates. Each test starts the activity and then calls the WebView's client
 * callbacks directly through the WebView shadow, with request supplying fake WebResourceRequests.
 * Page messages go through post, which idles the main looper afterwards. The Scripts shadow
 * records every evaluated script in a static list, so tests can search scripts that a later
 * evaluation would hide from getLastEvaluatedJavascript.
 */
package com.telnezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Config installs Scripts in place of the stock WebView shadow for every WebView these tests
 * create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Scripts.class)
public class AppTest {
  private static final String SITE = "https://books.example";

  /** Keeps every script run in a page. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    /**
     * Static, so it outlives each activity and test; setUp empties it before every test.
     */
    static final List<String> run = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      run.add(script);
      // Calling super keeps the stock shadow's last-script and callback tracking, which several
      // tests also read.
      super.evaluateJavascript(script, callback);
    }
  }

  @Before
  public void setUp() throws Exception {
    // Each test begins with the site started and the network reported online; tests that need
    // offline switch it themselves.
    TestSupport.startSite();
    TestSupport.online(true);
    Scripts.run.clear();
  }

  private static MainActivity start(Intent intent) {
    // setup() runs the activity through create, start and resume. The page-load client callbacks
    // then fire as if the first page finished, so page-finished logic has run before the caller
    // asserts.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(activity.mainWebView).performSuccessfulPageLoadClientCallbacks();
    return activity;
  }

  private static String loaded(WebView view) {
    return shadowOf(view).getLastLoadedUrl();
  }

  private static WebViewClient client(WebView view) {
    return shadowOf(view).getWebViewClient();
  }

  private static SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
  }

  /**
   * Delivers text as a page message from the given origin and frame, then idles the main looper so
   * work the handler posted has run before the caller asserts.
   */
  private static void post(MainActivity activity, String origin, boolean mainFrame, String text) {
    SupportLibReflectionUtil.postMessage(activity.mainWebView, origin, mainFrame, text);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Builds a logout message exactly length characters long: the 18-character prefix, length minus
   * 19 spaces, then the closing brace. So logout(19) is the bare message and logout(8192) is 8192
   * characters. A length below 19 makes repeat throw.
   */
  private static String logout(int length) {
    return "{\"action\":\"logout\"" + " ".repeat(length - 19) + "}";
  }

  /**
   * Every request built here is a GET with a user gesture, not a redirect, and with no headers;
   * only the URL and the main-frame flag vary.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @Test
  public void startPageNotificationUrlAndUnfinishedClear() {
    // With no intent and no saved state, the first load is MainActivity.URL.
    assertEquals(MainActivity.URL, loaded(start(null).mainWebView));
    prefs("telnezo_navigation").edit().putString("pending_url", SITE + "/?book=b0").commit();
    // The url extra of a notification tap wins over the stored pending_url for b0.
    Intent tap = new Intent().putExtra("url", SITE + "/?book=b1");
    assertEquals(SITE + "/?book=b1", loaded(start(tap).mainWebView));

    // A leftover clearing flag marks a clear that never finished. On the next start the activity
    // resumes clearing and parks the WebView on about:blank instead of the tapped URL, and by the
    // end no pending URL remains.
    prefs("telnezo_lifecycle").edit().putBoolean("clearing", true).commit();
    MainActivity activity = start(new Intent().putExtra("url", SITE + "/?book=b2"));
    assertTrue(activity.sessionClearing);
    assertEquals("about:blank", loaded(activity.mainWebView));
    assertNull(prefs("telnezo_navigation").getString("pending_url", null));
  }

  @Test
  public void offlinePanelLibraryRetryAndNetworkBack() throws Exception {
    MainActivity activity = start(null);
    WebView web = activity.mainWebView;
    TestSupport.online(false);
    // With the network off, navigating shows the offline panel instead of loading the page.
    activity.navigateTo(SITE + "/library");
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    // Child indexes follow the panel's layout order: index 3 opens the offline library and index 4
    // below retries. Reordering the panel's children changes which action these clicks hit.
    activity.offlineContent.getChildAt(3).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(SITE + "/offline-library.html", loaded(web));
    assertTrue(activity.offlineMode);
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    // The offline page comes from the client's request interception, not the network; its bytes
    // are read and checked for the page heading.
    byte[] page = client(web).shouldInterceptRequest(web, request(loaded(web), true)).getData().readAllBytes();
    assertTrue(new String(page, StandardCharsets.UTF_8).contains("Offline library"));

    TestSupport.online(true);
    // A main-frame load error with a null error object, followed by page-finished, shows the panel
    // even though the network is back.
    client(web).onReceivedError(web, request(SITE + "/?book=b2", true), null);
    client(web).onPageFinished(web, SITE + "/?book=b2");
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());
    // Retry reloads the URL that failed, b2.
    activity.offlineContent.getChildAt(4).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(SITE + "/?book=b2", loaded(web));
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());

    // Navigating while offline and then getting the network back loads b3 with no click, once
    // queued main-looper work runs.
    TestSupport.online(false);
    activity.navigateTo(SITE + "/?book=b3");
    TestSupport.online(true);
    ShadowLooper.idleMainLooper();
    assertEquals(SITE + "/?book=b3", loaded(web));
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
  }

  @Test
  public void linkRoutingAndBack() {
    MainActivity activity = start(null);
    WebView web = activity.mainWebView;
    // With canGoBack true, Back becomes a history step once no overlay is open.
    shadowOf(web).setCanGoBack(true);
    // Same-site links return false, so the WebView loads them itself. Links to other hosts are
    // taken over and opened in the overlay WebView.
    assertFalse(client(web).shouldOverrideUrlLoading(web, request(SITE + "/about", true)));
    assertTrue(client(web).shouldOverrideUrlLoading(web, request("https://other.example/page", true)));
    assertEquals("https://other.example/page", loaded(activity.overlayWebView));
    // The first Back closes the overlay without touching history; the second Back calls goBack
    // once.
    activity.onBackPressed();
    assertNull(activity.overlayLayout);
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    // mailto links leave the app as an ACTION_VIEW intent carrying the same URI.
    assertTrue(client(web).shouldOverrideUrlLoading(web, request("mailto:help@books.example", true)));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("mailto:help@books.example", out.getDataString());
    // An intent: URI is consumed but starts no activity.
    assertTrue(client(web).shouldOverrideUrlLoading(web, request("intent://x#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void onlyReaderPagesAreSecure() {
    MainActivity activity = start(null);
    // Reader pages set FLAG_SECURE on the window, and going back to the start page clears it.
    // Idling runs queued work before the flags are read.
    activity.navigateTo(SITE + "/reader?book=b1");
    ShadowLooper.idleMainLooper();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    activity.navigateTo(MainActivity.URL);
    ShadowLooper.idleMainLooper();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void fileChooserAnswerReachesThePage() {
    MainActivity activity = start(null);
    // A one-slot array lets the lambda store the answer, because the lambda can only capture an
    // effectively final variable.
    Uri[][] answer = new Uri[1][];
    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
    shadowOf(activity.mainWebView).getWebChromeClient().onShowFileChooser(activity.mainWebView, uris -> answer[0] = uris,
      new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        // The activity has to start exactly this intent, because receiveResult below matches the
        // pending request by it.
        @Override public Intent createIntent() { return pick; }
      });
    Uri file = Uri.parse("content://documents.test/document/1");
    // A single picked URI reaches the page's callback as a one-element array.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, answer[0]);
  }

  @Test
  public void bridgeTakesOnlyTheSitesMainFrameAndLogoutReloads() {
    MainActivity activity = start(null);
    CookieManager.getInstance().setCookie(MainActivity.URL, "session=1");
    // Each of these four posts must be ignored: wrong origin, a subframe, one character over 8192,
    // and unterminated JSON. The cookie surviving shows that none of them logged out.
    post(activity, "https://evil.example", true, logout(8192));
    post(activity, SITE, false, logout(8192));
    post(activity, SITE, true, logout(8193));
    post(activity, SITE, true, "{\"action\":\"logout\"");
    assertEquals("session=1", CookieManager.getInstance().getCookie(MainActivity.URL));

    // This post skips idling, so the in-between state is visible: clearing is under way and the
    // view sits on about:blank.
    SupportLibReflectionUtil.postMessage(activity.mainWebView, SITE, true, logout(8192));
    assertTrue(activity.sessionClearing);
    assertEquals("about:blank", loaded(activity.mainWebView));
    // Idling lets the clear finish: the cookies are gone, the flag is stored as false and the
    // start page loads again.
    ShadowLooper.idleMainLooper();
    assertFalse(activity.sessionClearing);
    assertNull(CookieManager.getInstance().getCookie(MainActivity.URL));
    // The default of true makes this pass only if clearing was written as false, not merely
    // removed.
    assertFalse(prefs("telnezo_lifecycle").getBoolean("clearing", true));
    assertEquals(MainActivity.URL, loaded(activity.mainWebView));
  }

  @Test
  public void nativeEventsReadyClearedAndError() {
    // The stored pending URL and notification fields should appear in the ready event after the
    // first page load; the book id b1 is taken from the ?book=b1 query.
    prefs("telnezo_navigation").edit().putString("pending_url", SITE + "/?book=b1")
      .putString("pending_notification_id", "0123456789abcdef01234567").putString("pending_notification_kind", "book").commit();
    MainActivity activity = start(null);
    String ready = shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
    assertTrue(ready, ready.contains("telnezo-native-ready") && ready.contains("\"pendingBookId\":\"b1\"")
      && ready.contains("0123456789abcdef01234567") && ready.contains("\"pendingNotificationKind\":\"book\""));

    // logout(19) is the smallest logout message. The cleared event is searched across every
    // recorded script, because later scripts replace the last evaluated one.
    post(activity, SITE, true, logout(19));
    assertTrue(String.join("\n", Scripts.run).contains("telnezo-native-cleared\",{detail:{\"reason\":\"logout\"}"));

    // Denying the permission that registerPush asks for makes the page receive a
    // notifications-denied event.
    activity.registerPush("u1", "1");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(shadowOf(activity.mainWebView).getLastEvaluatedJavascript().contains("notifications-denied"));
  }

  @Test
  public void notificationSettingsOpensTheChannel() {
    MainActivity activity = start(null);
    // A notification-settings message opens the system settings screen for the app's notification
    // channel, naming the package.
    post(activity, SITE, true, "{\"action\":\"notification-settings\"}");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("telnezo_notifications_v2", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void overlayHandsSiteAndExportLinksBackToTheMainView() {
    MainActivity activity = start(null);
    activity.openOverlayPage("https://other.example/");
    WebView overlay = activity.overlayWebView;
    // Inside the overlay, links to other hosts stay in the overlay. A site export link instead
    // closes the overlay and loads in the main WebView.
    assertFalse(client(overlay).shouldOverrideUrlLoading(overlay, request("https://other.example/next", true)));
    String export = SITE + "/library_export_file?id=7";
    assertTrue(client(overlay).shouldOverrideUrlLoading(overlay, request(export, true)));
    assertNull(activity.overlayLayout);
    assertEquals(export, loaded(activity.mainWebView));
    // No document picker starts on this path, unlike an export link taken over in the main view.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // Subframe requests to other hosts are not taken over.
    assertFalse(client(activity.mainWebView).shouldOverrideUrlLoading(activity.mainWebView, request("https://other.example/f", false)));
  }

  @Test
  public void restoredPageOnlyWhenOnTheSite() {
    Bundle saved = new Bundle();
    // A saved lastUrl on the site is loaded on restore; an off-site one falls back to
    // MainActivity.URL.
    saved.putString("lastUrl", SITE + "/library");
    assertEquals(SITE + "/library", loaded(Robolectric.buildActivity(MainActivity.class).setup(saved).get().mainWebView));
    saved.putString("lastUrl", "https://evil.example/library");
    assertEquals(MainActivity.URL, loaded(Robolectric.buildActivity(MainActivity.class).setup(saved).get().mainWebView));
  }
}
