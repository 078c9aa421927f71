package com.telnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.PushRegistrationUtil;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String ID = "0123456789abcdef01234567";
  private Application app;
  private ShadowNotificationManager notifications;

  private static volatile boolean logoutOnRequest;
  private HttpServer covers;
  private String site;

  @Before
  public void setUp() throws Exception {
    TestSupport.startSite();
    BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    app = RuntimeEnvironment.getApplication();
    // Covers come from a server of this test, which sends the image type; a flag makes it log out first.
    covers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    covers.createContext("/notification-book-cover/b1.png", exchange -> {
      if (logoutOnRequest) app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).edit().putString("epoch", "after-logout").commit();
      exchange.getResponseHeaders().set("Content-Type", "image/png");
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    covers.start();
    site = System.getProperty("telnezo.site");
    System.setProperty("telnezo.site", "http://127.0.0.1:" + covers.getAddress().getPort());
    logoutOnRequest = false;
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    TestSupport.online(true);
  }

  @After
  public void tearDown() {
    System.setProperty("telnezo.site", site);
    covers.stop(0);
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void deliver(String... pairs) throws InterruptedException {
    Bundle extras = new Bundle();
    for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
    extras.putString("google.message_id", "m" + System.nanoTime());
    ServiceController<TelnezoMessagingService> service = Robolectric.buildService(TelnezoMessagingService.class,
      new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1);
    await(() -> shadowOf(service.get()).isStoppedBySelf());
  }

  private int badge() {
    return app.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE).getInt("count", 0);
  }

  private void deliverBook(String event, String id) throws InterruptedException {
    deliver("event_id", event, "title", "New chapter", "body", "Read it now", "url", "https://books.example/book/b1",
      "cover", "/notification-book-cover/b1.png", "book_id", "b1", "notification_id", id, "notification_kind", "book");
  }

  @Test
  public void registerSendsTokenToPage() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.fetchAccountState();
    shadowOf(activity.mainWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"id\":\"u1\",\"generation\":\"7\"}");
    await(() -> String.valueOf(shadowOf(activity.mainWebView).getLastEvaluatedJavascript()).contains("telnezo-push-token"));
    String token = app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).getString("fcm_token", "");
    assertFalse(token.isEmpty());
    String script = shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
    assertTrue(script, script.contains(token) && script.contains("\"u1\"") && script.contains("\"7\""));
    assertFalse(activity.pushInFlight);
    // The new token was announced to the messaging service, whose refresh stores it again.
    Intent refresh = shadowOf(app).getNextStartedService();
    assertEquals(token, refresh.getStringExtra("token"));
    app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).edit().remove("fcm_token").commit();
    Robolectric.buildService(TelnezoMessagingService.class, refresh).create().startCommand(0, 1);
    await(() -> token.equals(app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).getString("fcm_token", "")));
  }

  @Test
  public void messagesPostDismissAndClear() throws Exception {
    deliverBook("e1", ID);
    assertEquals(1, notifications.getAllNotifications().size());
    Notification posted = notifications.getAllNotifications().get(0);
    assertEquals(1, posted.number);
    assertEquals(1, app.getFilesDir().toPath().resolve("notification-covers").toFile().list().length);
    deliverBook("e1", ID);
    assertEquals(1, notifications.getAllNotifications().size());
    assertEquals(1, badge());

    deliver("action", "notification_dismiss", "notification_id", ID, "notification_kind", "book");
    assertEquals(0, notifications.getAllNotifications().size());
    assertEquals(0, badge());

    deliverBook("e2", ID);
    deliverBook("e3", "");
    assertEquals(2, notifications.getAllNotifications().size());
    assertEquals(2, badge());
    deliver("action", "notification_clear");
    assertEquals(0, notifications.getAllNotifications().size());
    assertEquals(0, badge());
  }

  @Test
  public void tapOpensUrlSwipeLowersBadgeNewEpochStops() throws Exception {
    deliverBook("e4", ID);
    deliverBook("e5", "");
    assertEquals(2, badge());
    notifications.getAllNotifications().get(0).deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, badge());

    notifications.getAllNotifications().get(1).contentIntent.send();
    Intent tap = shadowOf(app).getNextStartedActivity();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals("https://books.example/?book=b1", shadowOf(activity.mainWebView).getLastLoadedUrl());
    assertEquals(0, badge());

    // A tap or a message begun before a logout does nothing after it.
    deliver("event_id", "e6", "url", "https://books.example/book/b2");
    Intent staleTap = shadowOf(notifications.getAllNotifications().get(2).contentIntent).getSavedIntent();
    PushRegistrationUtil.resetPushState(activity);
    assertEquals(0, notifications.getAllNotifications().size());
    await(() -> !app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).contains("delete_pending"));
    activity.onNewIntent(staleTap);
    assertEquals("https://books.example/?book=b1", shadowOf(activity.mainWebView).getLastLoadedUrl());
    logoutOnRequest = true;
    deliver("event_id", "e7", "cover", "/notification-book-cover/b1.png", "book_id", "b7");
    assertEquals(0, notifications.getAllNotifications().size());
    assertEquals(0, badge());
  }
}
