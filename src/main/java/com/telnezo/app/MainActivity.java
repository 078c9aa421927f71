/*
 * Hosts the site's pages in a full-screen WebView and adds a native offline panel, an overlay
 * WebView for outside HTTPS links, and native services that the page reaches through a message
 * bridge and dispatched events. onCreate builds the view tree, configures the primary WebView and
 * registers network, service worker and back callbacks. It then either re-runs a pending session
 * clear or navigates to a URL taken from the launch intent, a stored pending URL or the saved
 * current URL. Navigation, export downloads, push registration and app updates share mutable
 * fields on the activity and mostly return early while sessionClearing is set. clearSessionState
 * increments sessionGeneration, and asynchronous callbacks receive the generation that was current
 * when they started. onResume retries a waiting install, runs the automatic update check and
 * re-announces readiness to the page.
 */
package com.telnezo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedDispatcher$addCallback$observer$1;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfoCallback;
import unnamed.ActionClickListener;
import unnamed.ActivityCallbacks;
import unnamed.AppUtils;
import unnamed.BackCallback;
import unnamed.BackDispatcher;
import unnamed.BackDispatcherStore;
import unnamed.BackHandlerStack;
import unnamed.BackPressCallback;
import unnamed.BackPressOwner;
import unnamed.ComponentActivity;
import unnamed.ContractSpec;
import unnamed.Diagnostics;
import unnamed.DialogClickListener;
import unnamed.DownloadHandler;
import unnamed.EdgeToEdgeHelper;
import unnamed.FileProviderConfig;
import unnamed.InsetsControllerApi26;
import unnamed.InsetsControllerApi30;
import unnamed.InsetsControllerApi35;
import unnamed.InsetsControllerLegacy;
import unnamed.InvocationHandlerWrapper;
import unnamed.LayoutParamsHelper;
import unnamed.LifecycleRegistry;
import unnamed.LifecycleState;
import unnamed.NetworkStateCallback;
import unnamed.ObjectWrapper;
import unnamed.PermissionChecker;
import unnamed.PushPrefsListener;
import unnamed.PushRegistrationCallback;
import unnamed.PushRegistrationUtil;
import unnamed.ResultLauncher;
import unnamed.ServiceWorkerClientAdapter;
import unnamed.ServiceWorkerHolder;
import unnamed.UpdateCheckTask;
import unnamed.ViewInsetsBinder;
import unnamed.WebChromeClientImpl;
import unnamed.WebMessageBridge;
import unnamed.WebSettingsHelper;
import unnamed.WebViewAdapterCache;
import unnamed.WebViewClientImpl;
import unnamed.WebViewDestroyTask;
import unnamed.WebViewFactoryHolder;
import unnamed.WebViewFeatureFlags;
import unnamed.WebViewProviderAdapter;
import unnamed.WebViewSingletons;
import unnamed.WindowFlagsHelper;

public final class MainActivity extends ComponentActivity {
  public static final int DEFAULT_VALUE;
  /**
   * Default start page and the first value of currentUrl, so navigation falls back to it when no
   * intent, pending or saved URL applies.
   */
  public static final String URL = "https://books.example/";
  private static final String PUSH_PREFS = "telnezo_push";
  private static final String PUSH_ACCOUNT_KEY = "account_id";
  private static final String LIFECYCLE_PREFS = "telnezo_lifecycle";
  /**
   * The only origin given the native bridge in configureWebView. It has no trailing slash because
   * web message origin rules name a scheme and host, not a path.
   */
  private static final String ACTIONS_ORIGIN = "https://books.example";
  private static final String APP_VERSION = "1.0.10";
  /**
   * verifyDownloadedApk accepts a downloaded archive only if its version code is strictly greater
   * than this value.
   */
  public static final int APP_VERSION_CODE = 11;
  private static final String BRIDGE_NAME = "TelnezoNative";

  public WebView mainWebView;
  public WebView overlayWebView;
  public FrameLayout rootLayout;
  public FrameLayout contentLayout;
  public LinearLayout overlayLayout;
  public ScrollView offlinePanel;
  public LinearLayout offlineContent;
  public ProgressBar progressBar;
  public ValueCallback fileChooserCallback;
  public ConnectivityManager connectivityManager;
  public NetworkStateCallback networkCallback;
  /**
   * Volatile so that a write from another thread is seen by the main thread. navigateTo clears it
   * for any non-offline page, and while it is set, fetchAccountState and notifyPlatformReady do
   * nothing.
   */
  public volatile boolean offlineMode;
  public String currentUrl = URL;
  /**
   * notifyPlatformReady skips a page whose URL equals this value. navigateTo empties it so the
   * next page is announced, and showOfflinePage sets it to currentUrl.
   */
  public String announcedUrl = "";
  /**
   * downloadUrl also works as the busy flag for exports: startDownload refuses while it is
   * non-null. It is cleared when the document picker cannot start or the session is cleared.
   */
  public String downloadUrl;
  public String downloadName;
  public String downloadMime;
  public String downloadCookie;
  public boolean downloadLocked;
  public boolean pushRequested;
  /**
   * pushInFlight is true while a token request is outstanding, and a registerPush call made during
   * that time only sets pushRetryPending.
   */
  public boolean pushInFlight;
  public boolean pushRetryPending;
  public boolean notificationAsked;
  public boolean sessionClearing;
  public String pushEpoch;
  public String pushAccountId;
  public String pushAccountGeneration;
  /**
   * Incremented only by clearSessionState. fetchAccountState and registerPush hand the value
   * current at call time to their callbacks.
   */
  public long sessionGeneration;
  public String lastPushToken;
  public String pendingState;
  public boolean resumed;
  public final PushPrefsListener prefsChangeListener = new PushPrefsListener(this);
  public boolean updateChecking;
  public boolean installing;
  public File updateFile;
  public long updateVersionCode;
  /**
   * A single thread, so update checks run one at a time in submission order. onDestroy shuts it
   * down.
   */
  public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  public final ResultLauncher createDocumentLauncher;
  public final ResultLauncher filePickerLauncher;
  public final ResultLauncher notificationPermissionLauncher;
  public final ResultLauncher settingsLauncher;

  public long startTime;
  public int pendingFlags;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Every launcher is registered once per activity instance, before onCreate. The integer given to
   * each ActivityCallbacks selects its result handler and matches the field the launcher is stored
   * in: 1 for document creation, 2 for the file picker, 3 for the notification permission and 4
   * for settings.
   */
  public MainActivity() {
    createDocumentLauncher =
      registerForResult(
        new ActivityCallbacks(this, 1),
        new ContractSpec(1)
      );

    filePickerLauncher =
      registerForResult(
        new ActivityCallbacks(this, 2),
        new ContractSpec(1)
      );

    registerForResult(
      new Diagnostics(23, this),
      new ContractSpec(2)
    );

    notificationPermissionLauncher =
      registerForResult(
        new ActivityCallbacks(this, 3),
        new ContractSpec(0)
      );

    settingsLauncher =
      registerForResult(
        new ActivityCallbacks(this, 4),
        new ContractSpec(1)
      );
  }

  /**
   * Converts each signer to its hex character string and keeps null entries in place, so
   * verifyDownloadedApk can reject arrays that contain them. A null array gives null, not an empty
   * list. For example, two signers give a list of two strings.
   */
  public static ArrayList signatureChars(Signature[] signatures) {
    if (signatures == null) {
      return null;
    }

    ArrayList values = new ArrayList();

    for (Signature signature : signatures) {
      values.add(signature == null ? null : signature.toCharsString());
    }

    return values;
  }

  /**
   * Opens only URLs that pass the site-URL check. Redirects are not followed, so a 3xx reply is a
   * non-200 code and goes to the failure branch instead of leading to another origin. The connect
   * timeout is 20 seconds and each read may wait up to 90 seconds.
   */
  public static HttpURLConnection openValidatedConnection(String url, String cookie)
    throws IOException {
    if (!AppUtils.isTelnezoHttpsUrl(url)) {
      throw new SecurityException("Origin not allowed");
    }

    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(90000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "LumoraAndroid/" + APP_VERSION);

    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }

    // getResponseCode sends the request, so on success the caller receives a connection whose
    // response is already available and owns it from then on.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      Diagnostics.fail("Request failed");
      return null;
    }

    return connection;
  }

  /**
   * Counts each chunk before writing it, so the chunk that crosses the limit is never written.
   * Example: with a limit of 50000 and full 32768-byte reads, the first chunk (total 32768) is
   * written, and the second brings the total to 65536, which is over the limit, so it is dropped
   * and Diagnostics.fail is called. The streams are not closed here.
   */
  public static void copyWithinLimit(InputStream input, OutputStream output, long limit)
    throws IOException {
    byte[] buffer = new byte[32768];
    long total = 0;
    int read;

    while ((read = input.read(buffer)) != -1) {
      total += read;

      if (total > limit) {
        Diagnostics.fail("File too large");
        return;
      }

      output.write(buffer, 0, read);
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TelnezoMessagingService.createChannel(this);

    // Registered at creation so that changes to the push preferences reach the listener for the
    // activity's whole life. onDestroy unregisters it.
    getSharedPreferences(PUSH_PREFS, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsChangeListener);

    Window window = getWindow();
    Objects.requireNonNull(window);
    View decorView = window.getDecorView();

    // Picks one of three ways to draw behind the system bars: helpers for API 35 and API 30, and
    // layout flags below API 30. The transparent bar colors set next let page content show
    // through.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      EdgeToEdgeHelper.applyEdgeToEdge35(window);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      EdgeToEdgeHelper.applyEdgeToEdge30(window);
    } else {
      decorView.setSystemUiVisibility(
        decorView.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      );
    }

    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);

    // From API 28 content may extend into the display cutout: ALWAYS from API 30 and SHORT_EDGES
    // on 28 and 29. The window attributes are written back only when the mode actually changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      int cutoutMode =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

      WindowManager.LayoutParams params = window.getAttributes();

      if (params.layoutInDisplayCutoutMode != cutoutMode) {
        LayoutParamsHelper.setCutoutMode(params, cutoutMode);
        window.setAttributes(params);
      }
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      WindowFlagsHelper.drawSystemBarBackgrounds(window);
      WindowFlagsHelper.disableContrastEnforcement(window);
    }

    // Remote inspection is turned off for every WebView in the process, not only this one.
    WebView.setWebContentsDebuggingEnabled(false);

    // contentLayout stacks its children in the order they are added: the WebView at the bottom, a
    // 3dp progress bar on the top edge, the offline panel above both, and later the overlay above
    // all of them.
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(Color.WHITE);
    contentLayout = new FrameLayout(this);
    rootLayout.addView(
      contentLayout,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );

    mainWebView = new WebView(this);
    mainWebView.setBackgroundColor(Color.WHITE);
    mainWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    contentLayout.addView(
      mainWebView,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );

    progressBar = new ProgressBar(
      this,
      null,
      android.R.attr.progressBarStyleHorizontal
    );

    progressBar.setProgressTintList(
      ColorStateList.valueOf(getColor(R.color.telnezo_green))
    );

    contentLayout.addView(
      progressBar,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(3),
        Gravity.TOP
      )
    );

    offlineContent = new LinearLayout(this);
    offlineContent.setOrientation(LinearLayout.VERTICAL);
    offlineContent.setGravity(Gravity.CENTER);
    offlineContent.setPadding(dp(24), dp(24), dp(24), dp(24));
    offlineContent.setBackgroundColor(Color.WHITE);

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.telnezo_symbol);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription(getString(R.string.app_name));

    offlineContent.addView(
      logo,
      new LinearLayout.LayoutParams(
        dp(88),
        dp(88)
      )
    );

    TextView title = new TextView(this);
    title.setText(R.string.offline_title);
    title.setTextSize(20);
    title.setTextColor(getColor(R.color.telnezo_green));
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dp(18), 0, dp(12));

    offlineContent.addView(title);

    TextView message = new TextView(this);
    message.setText(R.string.offline_message);
    message.setTextColor(getColor(R.color.text_gray));
    message.setGravity(Gravity.CENTER);
    message.setTextSize(15);

    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );

    messageParams.bottomMargin = dp(16);

    offlineContent.addView(message, messageParams);
    // Clamps the screen width minus 48dp into the range 220dp to 360dp. Example at density 2 on a
    // 1080px-wide screen: 1080 - 96 = 984, the maximum with 440 is 984, and the minimum with 720
    // gives 720px.
    int offlineButtonWidth = Math.min(
      dp(360),
      Math.max(
        dp(220),
        getResources().getDisplayMetrics().widthPixels - dp(48)
      )
    );

    Button offlineLibrary = createButton(R.string.offline_library);
    offlineLibrary.setTextColor(Color.WHITE);
    offlineLibrary.setBackgroundTintList(
      ColorStateList.valueOf(getColor(R.color.telnezo_green))
    );
    offlineLibrary.setOnClickListener(new ActionClickListener(this, 1));

    LinearLayout.LayoutParams offlineLibraryParams = new LinearLayout.LayoutParams(
      offlineButtonWidth,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );

    offlineLibraryParams.bottomMargin = dp(8);

    offlineContent.addView(offlineLibrary, offlineLibraryParams);

    Button retry = createButton(R.string.retry);
    retry.setBackgroundTintList(
      ColorStateList.valueOf(Color.rgb(239, 249, 246))
    );
    retry.setOnClickListener(new ActionClickListener(this, 2));

    LinearLayout.LayoutParams offlineRetryParams = new LinearLayout.LayoutParams(
      offlineButtonWidth,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );

    offlineContent.addView(retry, offlineRetryParams);
    offlinePanel = new ScrollView(this);
    offlinePanel.setFillViewport(true);
    offlinePanel.setBackgroundColor(Color.WHITE);
    offlinePanel.addView(offlineContent, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    // The panel stays hidden until showOfflinePage makes it visible and brings it to the front.
    offlinePanel.setVisibility(View.GONE);
    contentLayout.addView(offlinePanel, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));
    setContentView(rootLayout);
    ViewInsetsBinder.bind(
      rootLayout,
      new Diagnostics(22)
    );

    // Pick the insets controller that matches the running platform.
    AppUtils insetsController;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      insetsController = new InsetsControllerApi35(window);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      insetsController = new InsetsControllerApi30(window);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      insetsController = new InsetsControllerApi26(window);
    } else {
      insetsController = new InsetsControllerLegacy(window);
    }

    // Dark bar icons suit the white background. Insets are then requested again so the listener
    // bound above runs with the new window setup.
    insetsController.setLightStatusBars();
    insetsController.setLightNavigationBars();
    rootLayout.requestApplyInsets();

    configureWebView(mainWebView, true);

    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    networkCallback = new NetworkStateCallback(this);

    // If registration throws, networkCallback is set back to null so that onDestroy does not
    // unregister a callback that was never registered.
    try {
      connectivityManager.registerNetworkCallback(
        new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .build(),
        networkCallback
      );
    } catch (RuntimeException ignored) {
      networkCallback = null;
    }

    // Without web message listener support configureWebView installs no bridge, so the user is
    // warned once here.
    if (!WebViewFeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
      showToast(R.string.webview_old);
    }

    // The process-wide controller is fetched once and cached in the shared holder. The client
    // installed here is built around this activity, and onDestroy sets the client back to null so
    // the controller is not left holding a client for a destroyed activity.
    if (WebViewFeatureFlags.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
      ServiceWorkerHolder holder = WebViewSingletons.serviceWorker;
      ObjectWrapper wrapper = new ObjectWrapper(this);
      ServiceWorkerController controller = holder.controller;

      if (controller == null) {
        controller = ServiceWorkerController.getInstance();
        holder.controller = controller;
      }

      controller.setServiceWorkerClient(new ServiceWorkerClientAdapter(wrapper));
    }

    BackDispatcherStore backDispatcher = backDispatcherStore.get();
    BackCallback backCallback = new BackCallback(this);
    LifecycleRegistry lifecycle = this.lifecycleRegistry;

    // Register the back callback only while the activity lifecycle is still alive.
    if (lifecycle.state != LifecycleState.DESTROYED) {
      BackPressOwner owner = new BackPressOwner(backCallback, this);
      BackPressCallback handler = new BackPressCallback(backCallback, owner);
      backCallback.handlers.add(handler);
      // The handler starts disabled, so system back goes to other handlers until something enables
      // it.
      handler.setEnabled(false);
      BackDispatcher dispatcher = backDispatcher.state.get().dispatcher;

      // The handler is pushed to the front of the deque, so it is tried before handlers added
      // earlier. A handler that is already bound to a dispatcher raises IllegalArgumentException.
      if (dispatcher.handlers.add(handler)) {
        BackHandlerStack stack = dispatcher.stack;

        if (handler.dispatcher != null) {
          throw new IllegalArgumentException("Handler '" + handler + "' is already registered with a dispatcher");
        }

        stack.deque.addFirst(handler);
        handler.dispatcher = dispatcher;
        stack.refresh();
      }

      OnBackPressedDispatcher$addCallback$observer$1 observer =
        new OnBackPressedDispatcher$addCallback$observer$1(handler, backDispatcher, lifecycle);
      lifecycle.addObserver(observer);
      // Stored as a closeable on backCallback, so closing it removes the lifecycle observer again.
      AutoCloseable closeable = () -> lifecycle.removeObserver(observer);
      backCallback.closeables.add(closeable);
    }

    // Only the download fields and the last URL come back from the saved state. The cookie is read
    // again from CookieManager for the saved download URL instead of being kept in the Bundle, and
    // a restored URL is used only if it passes the site-URL check.
    if (savedInstanceState != null) {
      downloadUrl = savedInstanceState.getString("downloadUrl");
      downloadName = savedInstanceState.getString("downloadName");
      downloadMime = savedInstanceState.getString("downloadMime");
      downloadCookie = downloadUrl == null ? null : CookieManager.getInstance().getCookie(downloadUrl);

      String restoredUrl = savedInstanceState.getString("lastUrl", currentUrl);

      if (AppUtils.isTelnezoHttpsUrl(restoredUrl)) {
        currentUrl = restoredUrl;
      }
    }

    // Start URL order: a URL from the launching intent, then a pending URL stored by an earlier
    // notification tap, then currentUrl, which is either the saved page or the default.
    String startUrl = consumeNavigationIntent(getIntent());

    if (startUrl == null) {
      startUrl = AppUtils.resolveBookUrl(
        getSharedPreferences("telnezo_navigation", MODE_PRIVATE)
          .getString("pending_url", null),
        null
      );
    }

    // While the persisted clearing flag is set, the session clear runs again instead of loading
    // any page. A stored reason of account-purge selects a purge; any other reason, or none,
    // selects a plain logout.
    if (getSharedPreferences(LIFECYCLE_PREFS, MODE_PRIVATE).getBoolean("clearing", false)) {
      clearSessionState(
        "account-purge".equals(
          getSharedPreferences(LIFECYCLE_PREFS, MODE_PRIVATE).getString("reason", "logout")
        )
      );
    } else {
      navigateTo(startUrl == null ? currentUrl : startUrl);
    }
  }

  /**
   * Used for both the main WebView and the overlay. The primary flag turns third-party cookies off
   * for the main view, selects main-view behavior in the client, chrome client and download
   * handler, and is the only case that gets the native bridge. File and content access are off,
   * mixed content is never allowed, and scripts cannot open windows automatically even though
   * multiple windows are supported.
   */
  public final void configureWebView(WebView webView, boolean primary) {
    WebSettings settings = webView.getSettings();

    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setTextZoom(100);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setOffscreenPreRaster(false);

    String userAgent = settings.getUserAgentString();

    // Uses the same suffix as the User-Agent sent by openValidatedConnection, so page requests and
    // native requests report the same app version.
    settings.setUserAgentString(userAgent + " LumoraAndroid/" + APP_VERSION);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WebSettingsHelper.enableSafeBrowsing(settings);
    }

    CookieManager.getInstance().setAcceptCookie(true);
    // The accept-cookie switch applies to the whole process. Third-party cookies are allowed only
    // in the overlay, which shows pages from other sites.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, !primary);

    webView.setWebViewClient(new WebViewClientImpl(this, primary));
    webView.setWebChromeClient(
      new WebChromeClientImpl(this, primary)
    );
    webView.setDownloadListener(new DownloadHandler(this, primary));

    // The native bridge is exposed to the site's own origin only.
    if (primary && WebViewFeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
      Set<String> origins = Collections.singleton(ACTIONS_ORIGIN);
      ActivityCallbacks bridge = new ActivityCallbacks(this, 0);
      WeakHashMap<WebView, WebViewProviderAdapter> adapters = WebViewAdapterCache.adapters;

      // The outer feature test gates the whole block; this check throws if the listener interface
      // itself is missing.
      if (!WebViewFeatureFlags.webMessageListener.isSupported()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }

      WebViewProviderAdapter adapter;

      // When adapter caching is supported, each WebView keeps one adapter in a weak map, so the
      // same adapter is reused and the entry goes away once the WebView is collected.
      if (WebViewFeatureFlags.adapterCaching.isSupported()) {
        adapter = adapters.get(webView);

        if (adapter == null) {
          adapter = new WebViewProviderAdapter(WebViewFactoryHolder.factory.createWebView(webView));
          adapters.put(webView, adapter);
        }
      } else {
        adapter = new WebViewProviderAdapter(WebViewFactoryHolder.factory.createWebView(webView));
      }

      String[] originRules = origins.toArray(new String[0]);
      WebViewProviderBoundaryInterface boundary = adapter.impl;
      WebMessageBridge listener = new WebMessageBridge(0, bridge);
      // Messages posted by pages on the allowed origin go to the ActivityCallbacks with index 0;
      // pages on other origins do not get the bridge object.
      boundary.addWebMessageListener(BRIDGE_NAME, originRules, new InvocationHandlerWrapper(listener));
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    if (sessionClearing) {
      return;
    }

    String navigationUrl = consumeNavigationIntent(intent);

    if (navigationUrl != null) {
      setIntent(intent);
      removeOverlay();
      navigateTo(navigationUrl);
    }
  }

  /**
   * Turns a notification or deep-link intent into a checked URL and stores it as the pending URL.
   * An intent stamped with a push_epoch from another push session is dropped. The url extra wins
   * over the data URI, and resolveBookUrl may combine it with book_id or return null, in which
   * case nothing is stored or removed.
   */
  public final String consumeNavigationIntent(Intent intent) {
    if (intent == null) {
      return null;
    }

    String epoch = intent.getStringExtra("push_epoch");

    if (epoch != null && !epoch.equals(PushRegistrationUtil.getEpoch(this))) {
      return null;
    }

    String url = intent.getStringExtra("url");

    if (url == null && intent.getData() != null) {
      url = intent.getDataString();
    }

    url = AppUtils.resolveBookUrl(url, intent.getStringExtra("book_id"));

    if (url == null) {
      return null;
    }

    TelnezoMessagingService.dismissBadge(
      this,
      intent.getStringExtra("notification_tag")
    );

    String notificationId = intent.getStringExtra("notification_id");
    String notificationKind = intent.getStringExtra("notification_kind");
    SharedPreferences.Editor editor = getSharedPreferences(
      "telnezo_navigation",
      MODE_PRIVATE
    )
      .edit()
      .putString("pending_url", url);

    // The notification id is kept only if it is exactly 24 hex digits, and the kind only if it is
    // book or private. notifyPlatformReady applies the same rules again when it reports these
    // values to the page.
    if (notificationId != null && notificationId.matches("[a-fA-F0-9]{24}")) {
      editor.putString("pending_notification_id", notificationId);
    }

    if ("book".equals(notificationKind) || "private".equals(notificationKind)) {
      editor.putString("pending_notification_kind", notificationKind);
    }

    editor
      .apply();
    // Every navigation extra is removed, including event_id, which this method does not read, and
    // the data is cleared, so a later getIntent call in onCreate does not navigate a second time.
    intent.removeExtra("url");
    intent.removeExtra("book_id");
    intent.removeExtra("event_id");
    intent.removeExtra("notification_tag");
    intent.removeExtra("notification_id");
    intent.removeExtra("notification_kind");
    intent.setData(null);

    return url;
  }

  /**
   * URLs that fail the site-URL check are ignored. Paths containing /offline- are the bundled
   * offline pages: they load without a network and leave offlineMode as it is. Any other URL
   * clears offlineMode and, when there is no network, shows the native offline panel instead of
   * loading.
   */
  public final void navigateTo(String url) {
    if (!AppUtils.isTelnezoHttpsUrl(url)) {
      return;
    }

    currentUrl = url;

    if (!url.contains("/offline-")) {
      offlineMode = false;
    }

    if (!isOnline() && !url.contains("/offline-")) {
      showOfflinePage(url);
      return;
    }

    // While the offline panel is visible the WebView is not shown again here, so the panel stays
    // in front while the page loads.
    boolean wasOffline = offlinePanel.getVisibility() == View.VISIBLE;
    announcedUrl = "";

    if (!wasOffline) {
      mainWebView.setVisibility(View.VISIBLE);
    }

    progressBar.setVisibility(View.VISIBLE);

    // Reader pages set FLAG_SECURE, which keeps the window out of screenshots and screen
    // recordings.
    if (AppUtils.isReaderUrl(url)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    mainWebView.loadUrl(url);
  }

  public final void showOfflinePage(String url) {
    // Offline page URLs are never stored in currentUrl, so currentUrl keeps the last real page.
    if (AppUtils.isTelnezoHttpsUrl(url) && !url.contains("/offline-")) {
      currentUrl = url;
    }

    announcedUrl = currentUrl;

    if (mainWebView != null) {
      mainWebView.stopLoading();
      mainWebView.setVisibility(View.GONE);
    }

    progressBar.setVisibility(View.GONE);
    offlinePanel.setVisibility(View.VISIBLE);
    offlinePanel.scrollTo(0, 0);
    offlinePanel.bringToFront();
  }

  /**
   * Only checks that the active network reports the internet capability, not that this has been
   * validated. With no active network, or no capabilities for it, the device counts as offline.
   */
  public final boolean isOnline() {
    ConnectivityManager connectivityManager =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    Network activeNetwork = connectivityManager.getActiveNetwork();

    NetworkCapabilities capabilities =
      activeNetwork == null
        ? null
        : connectivityManager.getNetworkCapabilities(activeNetwork);

    return capabilities != null
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  public final Button createButton(int textId) {
    Button button = new Button(this);

    button.setText(textId);
    button.setAllCaps(false);
    button.setTextColor(getColor(R.color.telnezo_green));
    button.setMinHeight(dp(48));

    return button;
  }

  /**
   * Only the listed paths are served, from assets under "offline". For example,
   * "/assets/css/telnezo.css" maps to "offline/assets/css/telnezo.css". The query string is ignored.
   * Returning null lets the WebView fetch from the network.
   */
  public final WebResourceResponse offlineResource(String url) {
    if (!AppUtils.isTelnezoHttpsUrl(url)) {
      return null;
    }

    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    HashMap<String, String> map = new HashMap<>();

    map.put("/offline-library.html", "text/html");
    map.put("/offline-reader.html", "text/html");
    map.put("/assets/js/offline-library.js", "application/javascript");
    map.put("/assets/js/offline-reader.js", "application/javascript");
    map.put("/assets/js/account-storage.js", "application/javascript");
    map.put("/assets/js/book-page-view.js", "application/javascript");
    map.put("/assets/css/telnezo.css", "text/css");
    map.put("/assets/css/offline-library.css", "text/css");

    if (!map.containsKey(path)) {
      return null;
    }

    // A missing asset or any other open failure returns null, so the WebView falls back to the
    // network just as it does for a path that is not listed. The opened asset stream is handed to
    // the response for the WebView to read.
    try {
      return new WebResourceResponse(
        map.get(path),
        "UTF-8",
        getAssets().open("offline" + path)
      );
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returning true stops the WebView from loading the URL itself. In the main view, an export link
   * starts a download and returns true, a site link loads in place (false), and any other HTTPS
   * link opens the overlay (true). In the overlay, a site link closes the overlay and navigates
   * the main view, while other HTTPS links load in the overlay. mailto, tel and market links go to
   * an external app, and every other scheme, including plain http, is blocked.
   */
  public final boolean shouldOverrideUrl(String url, boolean primary) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();

    if (AppUtils.isLibraryExportUrl(url) && primary) {
      startDownload(
        url,
        "Lumora Book",
        Objects.equals(uri.getQueryParameter("format"), "epub") ? "epub" : "pdf"
      );

      return true;
    } else if (AppUtils.isTelnezoHttpsUrl(url)) {
      if (primary) {
        return false;
      }

      removeOverlay();
      navigateTo(url);

      return true;
    } else if ("https".equalsIgnoreCase(scheme)) {
      if (primary) {
        openOverlayPage(url);
        return true;
      } else {
        return false;
      }
    } else if ("mailto".equals(scheme) || "tel".equals(scheme) || "market".equals(scheme)) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (ActivityNotFoundException ignored) {
        showToast(R.string.action_unavailable);
      }
    }

    return true;
  }

  /**
   * Only one overlay exists at a time, because any earlier one is torn down first. A height of 0
   * with weight 1 lets the WebView fill the space below the 48dp close button. The overlay is
   * added last to contentLayout, so it sits above the main WebView and the offline panel.
   */
  public final void openOverlayPage(String url) {
    removeOverlay();
    overlayLayout = new LinearLayout(this);
    overlayLayout.setOrientation(LinearLayout.VERTICAL);
    overlayLayout.setBackgroundColor(Color.WHITE);

    Button close = createButton(R.string.close);
    close.setOnClickListener(new ActionClickListener(this, 0));
    overlayLayout.addView(close, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(48)
    ));

    overlayWebView = new WebView(this);
    configureWebView(overlayWebView, false);
    overlayLayout.addView(overlayWebView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      0,
      1
    ));

    contentLayout.addView(
      overlayLayout,
      new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );

    if (url != null) {
      overlayWebView.loadUrl(url);
    }
  }

  /**
   * The fields are cleared first, and destroying the WebView is posted to its queue after
   * stopLoading instead of done inline. shouldOverrideUrl calls this from inside the overlay's own
   * client callback, and destroying the WebView at that point would happen while it is still in
   * use.
   */
  public final void removeOverlay() {
    if (overlayLayout == null) {
      return;
    }

    WebView overlay = overlayWebView;

    contentLayout.removeView(overlayLayout);
    overlayWebView = null;
    overlayLayout = null;

    if (overlay != null) {
      overlay.stopLoading();
      overlay.post(new WebViewDestroyTask(1, overlay));
    }
  }

  /**
   * Only one export runs at a time, and downloadLocked also blocks a new one. The file name is
   * cleaned before it is offered to the document picker.
   */
  public final void startDownload(String url, String name, String format) {
    if (!AppUtils.isLibraryExportUrl(url)) {
      return;
    }

    if (downloadLocked || downloadUrl != null) {
      showToast(R.string.file_busy);
      return;
    }

    downloadUrl = url;
    // Control characters and the characters / \ : * ? " < > | become spaces, then the ends are
    // trimmed. Example: A/B: C? becomes A B  C. A null name becomes an empty string, which falls
    // back to the default title below.
    String sanitized =
      name == null
        ? ""
        : name.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", " ").trim();

    if (sanitized.length() > 150) {
      sanitized = sanitized.substring(0, 150).trim();
    }

    if (sanitized.isEmpty()) {
      sanitized = "Lumora Book";
    }

    String safeFormat = "epub".equalsIgnoreCase(format) ? "epub" : "pdf";
    String extension =
      "epub".equals(safeFormat)
        ? ".epub"
        : ".pdf";

    // The extension is added unless the name already ends with it, ignoring case, so Notes.PDF
    // stays as it is and Notes becomes Notes.pdf.
    downloadName =
      sanitized.toLowerCase(Locale.ROOT).endsWith(extension)
        ? sanitized
        : sanitized + extension;

    downloadMime =
      "epub".equals(safeFormat)
        ? "application/epub+zip"
        : "application/pdf";

    // The cookie is captured now because the file is fetched later, after the picker returns,
    // outside the WebView's own cookie handling.
    downloadCookie = CookieManager.getInstance().getCookie(url);

    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(downloadMime)
      .putExtra(Intent.EXTRA_TITLE, downloadName);

    // If no app can create documents, every download field is reset so that the next export is not
    // refused as busy.
    try {
      createDocumentLauncher.launch(intent);
    } catch (ActivityNotFoundException ignored) {
      downloadUrl = null;
      downloadName = null;
      downloadMime = null;
      downloadCookie = null;
      showToast(R.string.action_unavailable);
    }
  }

  /**
   * Reads window.telnezoAccount from the page and returns the id and generation as strings only
   * when both are present and the page is still on the site origin; otherwise it returns null. The
   * result goes to AccountInfoCallback together with the session generation current at call time.
   */
  public final void fetchAccountState() {
    if (sessionClearing) {
      return;
    }

    if (!AppUtils.isTelnezoHttpsUrl(mainWebView.getUrl())
      || !isOnline()
      || offlineMode) {
      return;
    }

    long generation = sessionGeneration;

    mainWebView.evaluateJavascript(
      "(()=>{if(location.origin!=='https://books.example')return null;const a=window.telnezoAccount;return a&&a.id!=null&&a.generation!=null?{id:String(a.id),generation:String(a.generation)}:null})()",
      new AccountInfoCallback(this, generation)
    );
  }

  /**
   * A manual check (forceUserCheck) skips the time limit and shows a toast when offline; automatic
   * checks fail silently.
   */
  public final void checkForUpdate(boolean forceUserCheck) {
    if (updateChecking || updateFile != null || installing || sessionClearing || isDestroyed()) {
      return;
    }

    if (!isOnline()) {
      if (forceUserCheck) {
        showToast(R.string.update_failed);
      }

      return;
    }

    if (!forceUserCheck) {
      long now = System.currentTimeMillis();
      long lastAttempt =
        getSharedPreferences("telnezo_updates", MODE_PRIVATE).getLong("last_attempt", 0);
      boolean busy = updateChecking || updateFile != null || installing;

      // Automatic checks run at most once every six hours.
      if (!isOnline()
        || busy
        || now < 0
        || (lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < 21600000L)) {
        return;
      }
    }

    // last_attempt is written before the task starts, so an attempt counts even if the check then
    // fails. updateChecking is set on this thread before the task is queued, so a second call made
    // in the meantime returns at once.
    getSharedPreferences("telnezo_updates", MODE_PRIVATE)
      .edit()
      .putLong("last_attempt", System.currentTimeMillis())
      .apply();

    updateChecking = true;
    UpdateCheckTask updateTask = new UpdateCheckTask(this, forceUserCheck, 0);
    backgroundExecutor.execute(updateTask);
  }

  // Accepts only a newer build of this package signed by the same certificates.
  public final void verifyDownloadedApk(File apk, long expectedVersionCode)
    throws PackageManager.NameNotFoundException {
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? PackageManager.GET_SIGNING_CERTIFICATES
      : PackageManager.GET_SIGNATURES;

    PackageInfo downloaded =
      getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);

    PackageInfo installed =
      getPackageManager().getPackageInfo(getPackageName(), flags);

    if (downloaded == null) {
      throw new SecurityException("Invalid archive");
    }

    long downloadedVersion =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? downloaded.getLongVersionCode()
        : downloaded.versionCode;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      && (installed.signingInfo == null || downloaded.signingInfo == null)) {
      throw new SecurityException("Missing signing information");
    }

    Signature[] installedSigners =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? installed.signingInfo.getApkContentsSigners()
        : installed.signatures;

    Signature[] archiveSigners =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? downloaded.signingInfo.getApkContentsSigners()
        : downloaded.signatures;

    // The version must also equal the version code the update check expected. Example: installed
    // 11, expected 12 and archive 12 passes; an archive of 13 with 12 expected fails.
    boolean verified =
      getPackageName() != null
        && getPackageName().equals(downloaded.packageName)
        && downloadedVersion > APP_VERSION_CODE
        && downloadedVersion == expectedVersionCode;

    ArrayList installedChars = signatureChars(installedSigners);
    ArrayList archiveChars = signatureChars(archiveSigners);
    verified =
      verified
        && installedChars != null
        && archiveChars != null;

    verified =
      verified
        && !installedChars.isEmpty()
        && !installedChars.contains(null)
        && !archiveChars.contains(null);

    // Signers are compared as sets of hex strings, so their order and any duplicates do not
    // matter. The installed list must not be empty, so two empty lists never count as a match.
    if (verified) {
      verified =
        new HashSet(installedChars).equals(new HashSet(archiveChars));
    }

    if (!verified) {
      throw new SecurityException("Untrusted update");
    }
  }

  /**
   * The archive is verified again right before installing, and a failed check deletes the file.
   * Without permission to install packages a dialog is shown and updateFile is kept, so onResume
   * retries once the permission has been granted.
   */
  public final void installUpdate() {
    if (updateFile == null) {
      return;
    }

    try {
      verifyDownloadedApk(updateFile, updateVersionCode);
    } catch (Exception ignored) {
      updateFile.delete();
      updateFile = null;
      showToast(R.string.download_failed);
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      && !getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(this)
        .setTitle(R.string.update_title)
        .setMessage(R.string.update_install_permission)
        .setPositiveButton(
          R.string.ok,
          new DialogClickListener(3, this)
        )
        .setNegativeButton(R.string.cancel, null)
        .show();

      return;
    }

    String authority = getPackageName() + ".files";
    File file = updateFile;
    FileProviderConfig config = FileProvider.readConfig(0, this, authority);

    String filePath;

    try {
      filePath = file.getCanonicalPath();
    } catch (IOException ignored) {
      Diagnostics.failFor(
        file,
        "Failed to resolve canonical path for "
      );
      return;
    }

    // Use the most specific configured root that contains the file.
    Map.Entry<String, File> bestRoot = null;

    // Picks the longest root path that contains the file. Appending a slash means a root at
    // /x/updates does not match /x/updates-old/app.apk.
    for (Map.Entry<String, File> root : config.roots.entrySet()) {
      String rootPath = root.getValue().getPath();

      if (FileProvider.removeTrailingSlash(filePath).startsWith(
        FileProvider.removeTrailingSlash(rootPath).concat("/")
      )) {
        if (bestRoot == null || rootPath.length() > bestRoot.getValue().getPath().length()) {
          bestRoot = root;
        }
      }
    }

    if (bestRoot == null) {
      Diagnostics.failFor(
        filePath,
        "Failed to find configured root that contains "
      );
      return;
    }

    String bestRootPath = bestRoot.getValue().getPath();

    String relativePath;

    // Skips the separator after the root. Example: root /x/updates named updates and file
    // /x/updates/a/app.apk give the relative path a/app.apk and the encoded path
    // updates/a/app.apk.
    if (bestRootPath.endsWith("/")) {
      relativePath = filePath.substring(bestRootPath.length());
    } else {
      relativePath = filePath.substring(bestRootPath.length() + 1);
    }

    String encodedPath =
      Uri.encode(bestRoot.getKey()) + '/' + Uri.encode(relativePath, "/");

    Uri fileUri =
      new Uri.Builder()
        .scheme("content")
        .authority(config.authority)
        .encodedPath(encodedPath)
        .build();

    try {
      startActivity(
        new Intent(Intent.ACTION_VIEW)
          .setDataAndType(
            fileUri,
            "application/vnd.android.package-archive"
          )
          .addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
          )
      );

      // updateFile is cleared only after the installer has started, so a failed launch leaves the
      // file for a later try.
      updateFile = null;
    } catch (ActivityNotFoundException ignored) {
      showToast(R.string.action_unavailable);
    }
  }

  public final void showToast(int messageId) {
    if (!isFinishing() && !isDestroyed()) {
      Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }
  }

  public final boolean hasNotificationPermission() {
    // Below API 33 no runtime grant is needed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || PermissionChecker.checkPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Events are dropped unless the main WebView exists, the activity is alive and the page is on
   * the site. The script's result is ignored.
   */
  public final void sendNativeEvent(String type, JSONObject detail) {
    if (mainWebView == null
      || isFinishing()
      || isDestroyed()
      || !AppUtils.isTelnezoHttpsUrl(mainWebView.getUrl())) {
      return;
    }

    mainWebView.evaluateJavascript(
      AppUtils.buildDispatchEventScript(type, detail),
      null
    );
  }

  public final void clearPendingNavigationIfMatches(JSONObject action) {
    String pending = AppUtils.resolveBookUrl(
      getSharedPreferences(
        "telnezo_navigation",
        MODE_PRIVATE
      ).getString("pending_url", null),
      null
    );

    if (pending == null) {
      return;
    }

    SharedPreferences prefs = getSharedPreferences(
      "telnezo_navigation",
      MODE_PRIVATE
    );
    String pendingId = prefs.getString("pending_notification_id", "");
    String pendingKind = prefs.getString("pending_notification_kind", "");
    String pendingBook = Uri.parse(pending).getQueryParameter("book");

    // A match needs one of three things: the same notification id (ignoring case) and kind, the
    // same URL, or the same valid book id. An empty stored id never matches by id. Example: a
    // pending URL with book=X and an action with book_id X match, and the whole navigation
    // preferences file, id and kind included, is cleared.
    boolean matches =
      (!pendingId.isEmpty()
        && pendingId.equalsIgnoreCase(action.optString("notification_id"))
        && pendingKind.equals(action.optString("notification_kind")))
        || pending.equals(action.optString("url"))
        || (AppUtils.isValidBookId(pendingBook)
          && pendingBook.equals(action.optString("book_id")));

    if (matches) {
      prefs.edit().clear().apply();
    }
  }

  // Copies the stream and aborts as soon as the push session changes.
  public final void copyForSession(BufferedInputStream input, OutputStream output, String epoch)
    throws IOException {
    byte[] buffer = new byte[32768];
    long total = 0;
    int read;

    while ((read = input.read(buffer)) != -1) {
      // The epoch is checked before each chunk is written and once more after the end of the
      // stream.
      if (!epoch.equals(PushRegistrationUtil.getEpoch(this))) {
        throw new SecurityException("Session changed");
      }

      total += read;

      // The limit is 536870912 bytes (512 × 1024 × 1024), counted before the chunk is written, so
      // the chunk that crosses it is never written.
      if (total > 536870912L) {
        Diagnostics.fail("File too large");
        return;
      }

      output.write(buffer, 0, read);
    }

    if (!epoch.equals(PushRegistrationUtil.getEpoch(this))) {
      throw new SecurityException("Session changed");
    }
  }

  public final void notifyPlatformReady() {
    // Skipped while the page is offline, during a clear, or when the WebView's URL equals
    // announcedUrl.
    if (sessionClearing
      || mainWebView == null
      || !isOnline()
      || offlineMode
      || mainWebView.getUrl() == null
      || mainWebView.getUrl().equals(announcedUrl)) {
      return;
    }

    try {
      SharedPreferences prefs = getSharedPreferences(
        LIFECYCLE_PREFS,
        MODE_PRIVATE
      );
      String clearReason = prefs.getString("reason", null);

      // A stored reason with the clearing flag already false means a clear has finished. It is
      // reported to the page and the reason is then removed, so it is reported only once.
      if (clearReason != null && !prefs.getBoolean("clearing", false)) {
        sendNativeEvent(
          "telnezo-native-cleared",
          new JSONObject().put("reason", clearReason)
        );

        prefs.edit().remove("reason").apply();
      }

      // pushAvailable means the messaging service could be obtained; notificationPermission is
      // always true below API 33.
      JSONObject detail =
        new JSONObject()
          .put("versionName", APP_VERSION)
          .put("versionCode", APP_VERSION_CODE)
          .put("pushAvailable", PushRegistrationUtil.getMessagingOrNull() != null)
          .put("notificationPermission", hasNotificationPermission());

      String pending = AppUtils.resolveBookUrl(
        getSharedPreferences(
          "telnezo_navigation",
          MODE_PRIVATE
        ).getString("pending_url", null),
        null
      );

      if (pending != null) {
        detail.put("pendingUrl", pending);
        String bookId = Uri.parse(pending).getQueryParameter("book");

        if (AppUtils.isValidBookId(bookId)) {
          detail.put("pendingBookId", bookId);
        }

        SharedPreferences navigationPrefs = getSharedPreferences(
          "telnezo_navigation",
          MODE_PRIVATE
        );
        String pendingNotificationId = navigationPrefs.getString("pending_notification_id", "");
        String pendingNotificationKind = navigationPrefs.getString("pending_notification_kind", "");

        if (pendingNotificationId != null && pendingNotificationId.matches("[a-fA-F0-9]{24}")) {
          detail.put("pendingNotificationId", pendingNotificationId);
        }

        if ("book".equals(pendingNotificationKind)
          || "private".equals(pendingNotificationKind)) {
          detail.put("pendingNotificationKind", pendingNotificationKind);
        }
      }

      sendNativeEvent("telnezo-native-ready", detail);
    } catch (JSONException ignored) {
    }
  }

  public final void sendNativeError(String code) {
    try {
      sendNativeEvent(
        "telnezo-native-error",
        new JSONObject().put("code", code)
      );
    } catch (JSONException ignored) {
    }
  }

  /**
   * Rounds to the nearest pixel. Example at density 2.625: dp(3) = 7.875, which becomes 8.
   */
  public final int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final void registerPush(String accountId, String accountGeneration) {
    pushRequested = true;

    if (PushRegistrationUtil.getMessagingOrNull() == null) {
      sendNativeError("firebase-unconfigured");
      return;
    }

    if (!hasNotificationPermission()) {
      // The permission prompt is shown at most once per install because permission_asked is
      // stored. Later calls with the permission still missing report notifications-denied, and
      // notificationAsked stops repeat launches while a prompt is open.
      if (notificationAsked) {
        return;
      }

      SharedPreferences preferences = getSharedPreferences(
        "telnezo_notification_settings",
        MODE_PRIVATE
      );

      if (preferences.getBoolean("permission_asked", false)) {
        sendNativeError("notifications-denied");
        return;
      }

      preferences.edit()
        .putBoolean("permission_asked", true)
        .apply();

      notificationAsked = true;

      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

      return;
    }

    boolean stored = false;

    // Under the shared lock: a different stored account resets the push state, and a pending token
    // delete is carried out. Only when neither applies are the enabled flag and account stored;
    // otherwise registration stops with push-reset-pending.
    synchronized (PushRegistrationUtil.lock) {
      if (PushRegistrationUtil.getMessagingOrNull() != null) {
        String storedUserId = getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
          .getString(PUSH_ACCOUNT_KEY, null);

        if (storedUserId != null && !storedUserId.equals(accountId)) {
          PushRegistrationUtil.resetPushState(this);
        } else if (getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
          .getBoolean("delete_pending", false)) {
          PushRegistrationUtil.deleteTokenIfPending(getApplicationContext());
        } else {
          getSharedPreferences(PUSH_PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", true)
            .putString(PUSH_ACCOUNT_KEY, accountId)
            .apply();
          stored = true;
        }
      }
    }

    if (!stored) {
      sendNativeError("push-reset-pending");
      return;
    }

    // While a token request is outstanding, a new call only marks a retry instead of starting a
    // second request.
    if (pushInFlight) {
      pushRetryPending = true;
      return;
    }

    pushAccountId = accountId;
    pushAccountGeneration = accountGeneration;
    pushEpoch = PushRegistrationUtil.getEpoch(this);
    // lastPushToken is reset so that the token is sent to the page again for this registration
    // even if it has not changed.
    lastPushToken = null;
    long generation = sessionGeneration;
    pushInFlight = true;

    PushRegistrationUtil.getTokenTask().addListener(
      new PushRegistrationCallback(
        generation,
        this,
        pushEpoch
      )
    );
  }

  public final void sendPushTokenIfAvailable() {
    if (!pushRequested || sessionClearing) {
      return;
    }

    // A token is sent only for the current push epoch, with permission, and for the account stored
    // in the push preferences. Anything else, including a reset made by another account, stops
    // here.
    if (pushEpoch == null
      || !PushRegistrationUtil.isEnabledForToken(this, pushEpoch)
      || !hasNotificationPermission()
      || pushAccountId == null
      || !pushAccountId.equals(
        getSharedPreferences(
          PUSH_PREFS,
          MODE_PRIVATE
        ).getString(PUSH_ACCOUNT_KEY, null)
      )) {
      return;
    }

    String token = getSharedPreferences(
      PUSH_PREFS,
      MODE_PRIVATE
    ).getString("fcm_token", "");

    if (token.isEmpty() || token.equals(lastPushToken)) {
      return;
    }

    try {
      if (mainWebView == null
        || isDestroyed()
        || !AppUtils.isTelnezoHttpsUrl(mainWebView.getUrl())) {
        return;
      }

      // The token is recorded before the script runs, so repeated calls do not send the same token
      // twice.
      lastPushToken = token;
      mainWebView.evaluateJavascript(
        AppUtils.buildPushTokenScript(
          new JSONObject().put("token", token),
          pushAccountId,
          pushAccountGeneration
        ),
        null
      );
    } catch (JSONException ignored) {
    }
  }

  public final void clearSessionState(boolean purge) {
    if (sessionClearing) {
      return;
    }

    // commit writes synchronously, so the clearing flag and reason are stored before the rest of
    // the clear runs, and onCreate finds them if the process ends partway through.
    sessionClearing = true;
    getSharedPreferences(LIFECYCLE_PREFS, MODE_PRIVATE)
      .edit()
      .putBoolean("clearing", true)
      .putString("reason", purge ? "account-purge" : "logout")
      .commit();

    pushRequested = false;
    pushEpoch = null;
    pushRetryPending = false;
    pushAccountId = null;
    pushAccountGeneration = null;
    // Callbacks started with the previous generation can now be told apart from new ones.
    sessionGeneration++;

    PushRegistrationUtil.resetPushState(this);
    downloadUrl = null;
    downloadName = null;
    downloadMime = null;
    downloadCookie = null;
    getSharedPreferences("telnezo_navigation", MODE_PRIVATE)
      .edit()
      .clear()
      .apply();

    setIntent(new Intent(this, MainActivity.class));
    removeOverlay();
    mainWebView.stopLoading();
    mainWebView.clearHistory();

    // A pending file chooser is answered with null, which cancels it for the page.
    if (fileChooserCallback != null) {
      fileChooserCallback.onReceiveValue(null);
      fileChooserCallback = null;
    }

    if (updateFile != null) {
      updateFile.delete();
      updateFile = null;
    }

    // Loading a blank page drops the signed-in page without navigating anywhere else.
    mainWebView.loadUrl("about:blank");
  }

  public final void openNotificationSettings() {
    TelnezoMessagingService.createChannel(this);
    // On API 26 and later this opens the settings page of the app's notification channel; older
    // versions open the app's details page.
    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
        .putExtra(
          Settings.EXTRA_CHANNEL_ID,
          "telnezo_notifications_v2"
        )
      : new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())
      );

    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      showToast(R.string.action_unavailable);
    }
  }

  @Override
  public final void onDestroy() {
    // Teardown mirrors onCreate: listeners and callbacks come off first, then the overlay and
    // service worker client, and the main WebView is detached from its parent before it is
    // destroyed.
    getSharedPreferences(PUSH_PREFS, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsChangeListener);

    if (connectivityManager != null && networkCallback != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (RuntimeException ignored) {
      }
    }

    // The chooser callback is answered with null so the page does not wait on a chooser that will
    // never return.
    if (fileChooserCallback != null) {
      fileChooserCallback.onReceiveValue(null);
    }

    removeOverlay();

    if (WebViewFeatureFlags.isFeatureSupported("SERVICE_WORKER_BASIC_USAGE")) {
      ServiceWorkerHolder holder = WebViewSingletons.serviceWorker;
      ServiceWorkerController controller = holder.controller;

      if (controller == null) {
        controller = ServiceWorkerController.getInstance();
        holder.controller = controller;
      }

      controller.setServiceWorkerClient(null);
    }

    if (mainWebView != null) {
      if (mainWebView.getParent() instanceof ViewGroup) {
        ((ViewGroup) mainWebView.getParent()).removeView(mainWebView);
      }

      mainWebView.stopLoading();
      mainWebView.destroy();
      mainWebView = null;
    }

    // shutdown lets a running update check finish but accepts no new tasks.
    backgroundExecutor.shutdown();

    super.onDestroy();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The download cookie is not saved; onCreate reads it again from CookieManager.
    outState.putString("lastUrl", currentUrl);
    outState.putString("downloadUrl", downloadUrl);
    outState.putString("downloadName", downloadName);
    outState.putString("downloadMime", downloadMime);
  }

  @Override
  public final void onResume() {
    super.onResume();
    resumed = true;

    if (mainWebView != null) {
      mainWebView.onResume();
    }

    if (overlayWebView != null) {
      overlayWebView.onResume();
    }

    PushRegistrationUtil.deleteTokenIfPending(this);

    // Retries a waiting install when the permission is now available, which covers returning from
    // the permission settings opened by the install dialog.
    if (updateFile != null
      && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || getPackageManager().canRequestPackageInstalls())) {
      installUpdate();
    }

    checkForUpdate(false);

    notifyPlatformReady();
  }

  @Override
  public final void onPause() {
    resumed = false;

    if (mainWebView != null) {
      mainWebView.onPause();
    }

    if (overlayWebView != null) {
      overlayWebView.onPause();
    }

    // Writes in-memory cookies to storage so the session is kept if the process is stopped while
    // paused.
    CookieManager.getInstance().flush();

    super.onPause();
  }
}
