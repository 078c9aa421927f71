package com.telnezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part for runs and tests. A small site server on 127.0.0.1 answers what the tests put in
 * {@link #pages}; requests to https://books.example/... go to it through a URL handler whose target is
 * the system property "telnezo.site" (the server's base URL). Nothing reaches the internet.
 */
public final class TestSupport {
  public static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
  private static HttpServer server;

  /** Robolectric's host has no WebView provider, so ServiceWorkerController.getInstance() needs one. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    public static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
      };
    }
  }

  /** No WebView provider either for the file chooser's answer: a picked document's Uri, else null. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }

  /** Empties the site and routes https://books.example to its server (started once per class loader). */
  public static void startSite() throws IOException {
    pages.clear();
    route();
  }

  private static synchronized void route() throws IOException {
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = pages.get(path);
      exchange.getResponseHeaders().add("Content-Type", String.valueOf(URLConnection.guessContentTypeFromName(path)));
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      exchange.close();
    });
    server.start();
    System.setProperty("telnezo.site", "http://127.0.0.1:" + server.getAddress().getPort());
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          if (!"books.example".equals(url.getHost())) throw new IOException("no network in tests: " + url);
          return new URL(System.getProperty("telnezo.site") + url.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
      // Another test class in this JVM installed it; it reads the same property.
    }
  }

  /** Turns the host's network on or off; Robolectric's default network has no internet capability. */
  public static void online(boolean on) throws IOException {
    route();
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setDefaultNetworkActive(on);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }
}
