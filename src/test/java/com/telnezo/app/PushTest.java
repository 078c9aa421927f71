/*
 * Robolectric tests for push notifications: permission and token registration from MainActivity,
 * and incoming messages handled by TelnezoMessagingService. A message is delivered by starting the
 * service with a messaging-event intent built from key/value extras, then waiting until the
 * service stops itself. Results are read from the shadow notification manager, the push and badge
 * preferences, and scripts evaluated in the WebView. setUp grants notification permission and
 * serves a 300 by 300 PNG as the b1 cover.
 */
package com.telnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private static final String ID = "0123456789abcdef01234567";
  private Application app;
  private SharedPreferences push;
  private ShadowNotificationManager notifications;

  /**
   * Encodes an all-black RGB image of the given size as PNG bytes with the JVM's ImageIO.
   */
  static byte[] png(int width, int height) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
    return png.toByteArray();
  }

  @Before
  public void setUp() throws Exception {
    TestSupport.startSite();
    TestSupport.online(true);
    TestSupport.pages.put("/notification-book-cover/b1.png", png(300, 300));
    app = RuntimeEnvironment.getApplication();
    push = app.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  /**
   * Polls against a ten-second wall-clock deadline, idling the main looper between checks. It
   * idles once more after success, so work posted at the last moment also runs.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void start(Intent intent) throws InterruptedException {
    // Creates the service and sends one start command; the delivery counts as handled once the
    // service stops itself.
    ServiceController<TelnezoMessagingService> service = Robolectric.buildService(TelnezoMessagingService.class, intent).create().startCommand(0, 1);
    await(() -> shadowOf(service.get()).isStoppedBySelf());
  }

  private void deliver(String... pairs) throws InterruptedException {
    Bundle extras = new Bundle();
    // Arguments are key, value pairs; an odd count throws on the last key.
    for (int i = 0; i < pairs.length; i += 2) extras.putString(pairs[i], pairs[i + 1]);
    // Each call gets a fresh message id from nanoTime, so a repeated event_id is what exercises
    // the app's own dedup.
    extras.putString("google.message_id", "m" + System.nanoTime());
    start(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras));
  }

  private void deliverBook(String event, String id) throws InterruptedException {
    deliver("event_id", event, "title", "New chapter", "url", "https://books.example/book/b1",
      "cover", "/notification-book-cover/b1.png", "book_id", "b1", "notification_id", id, "notification_kind", "book");
  }

  /**
   * Badge count as stored in preferences, or 0 when it was never written.
   */
  private int badge() {
    return app.getSharedPreferences("telnezo_notification_badges", Context.MODE_PRIVATE).getInt("count", 0);
  }

  private int shown() {
    return notifications.getAllNotifications().size();
  }

  @Test
  public void registrationAsksOnceSendsTokenForTheAccountAndResetsOnAnotherAccount() throws Exception {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With permission denied, the first registerPush asks. A second call for the same account asks
    // nothing more and sends no denied event yet.
    activity.registerPush("u1", "7");
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.registerPush("u1", "7");
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    assertFalse(String.valueOf(shadowOf(activity.mainWebView).getLastEvaluatedJavascript()).contains("denied"));

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // After the grant, the app evaluates a script. Answering its callback with id u1 and
    // generation 7 leads to a token script that carries the stored token and both values.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    shadowOf(activity.mainWebView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"id\":\"u1\",\"generation\":\"7\"}");
    await(() -> String.valueOf(shadowOf(activity.mainWebView).getLastEvaluatedJavascript()).contains("telnezo-push-token"));
    String token = push.getString("fcm_token", "");
    String script = shadowOf(activity.mainWebView).getLastEvaluatedJavascript();
    assertTrue(script, !token.isEmpty() && script.contains(token) && script.contains("\"u1\"") && script.contains("\"7\""));

    String epoch = push.getString("epoch", "initial");
    // Registering a different account resets push: the page hears push-reset-pending, the stored
    // token is removed and the epoch changes.
    activity.registerPush("u2", "1");
    assertTrue(shadowOf(activity.mainWebView).getLastEvaluatedJavascript().contains("push-reset-pending"));
    assertTrue(!push.contains("fcm_token") && !epoch.equals(push.getString("epoch", "")));

    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Once the app has already asked, a later denial makes no new request, and the page gets
    // notifications-denied.
    activity.registerPush("u2", "1");
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    assertTrue(shadowOf(activity.mainWebView).getLastEvaluatedJavascript().contains("notifications-denied"));
  }

  @Test
  public void incomingPushesPostDedupDismissClearAndRefreshTheToken() throws Exception {
    // The first delivery posts one notification with number 1 and saves one cover file.
    deliverBook("e1", ID);
    Notification posted = notifications.getAllNotifications().get(0);
    assertEquals(1, posted.number);
    assertEquals(1, app.getFilesDir().toPath().resolve("notification-covers").toFile().list().length);
    // The same event_id again is a duplicate: the posted notification object stays and the badge
    // stays 1.
    deliverBook("e1", ID);
    assertSame(posted, notifications.getAllNotifications().get(0));
    assertEquals(1, badge());
    // A dismiss for that id removes the notification and zeroes the badge; a clear later removes
    // all notifications.
    deliver("action", "notification_dismiss", "notification_id", ID, "notification_kind", "book");
    assertEquals(0, shown());
    assertEquals(0, badge());

    deliverBook("e2", ID);
    // An event without book fields still posts, making two notifications.
    deliver("event_id", "e3");
    assertEquals(2, shown());
    deliver("action", "notification_clear");
    assertEquals(0, shown());
    assertEquals(0, badge());

    // A logout while the cover is fetched drops the message.
    FileNameMap types = URLConnection.getFileNameMap();
    // The file-name map is global JVM state. This replacement writes a new epoch whenever a
    // content type is looked up by name, then delegates. The finally block restores the original
    // so later tests are unaffected.
    URLConnection.setFileNameMap(path -> {
      push.edit().putString("epoch", "after-logout").commit();
      return types.getContentTypeFor(path);
    });
    try {
      deliver("event_id", "e4", "cover", "/notification-book-cover/b1.png");
    } finally {
      URLConnection.setFileNameMap(types);
    }
    assertEquals(0, shown());
    assertEquals(0, badge());

    // With push enabled, a new-token event leads to a token being stored; the test checks only
    // that it is non-empty.
    push.edit().putBoolean("enabled", true).commit();
    start(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "ignored"));
    await(() -> !push.getString("fcm_token", "").isEmpty());
  }

  @Test
  public void tapOpensItsPageSwipeLowersTheBadgeStaleTapIgnored() throws Exception {
    // An empty notification id still posts, so two deliveries give a badge of 2.
    deliverBook("e5", ID);
    deliverBook("e6", "");
    assertEquals(2, badge());
    // Firing a delete intent, as a swipe does, lowers the badge by one.
    notifications.getAllNotifications().get(0).deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, badge());

    // A tap starts MainActivity with the intent the notification carried. The book URL opens as
    // the ?book=b1 start page and the badge resets to 0.
    notifications.getAllNotifications().get(1).contentIntent.send();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals("https://books.example/?book=b1", shadowOf(activity.mainWebView).getLastLoadedUrl());
    assertEquals(0, badge());

    deliver("event_id", "e7", "url", "https://books.example/book/b2");
    // Picks, among the posted notifications, the tap intent whose url extra ends in b2.
    Intent stale = notifications.getAllNotifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent())
      .filter(tap -> tap.getStringExtra("url").endsWith("b2")).findFirst().get();
    // Changing the epoch, as a logout does, makes the older tap stale: onNewIntent ignores it and
    // the b1 page stays.
    push.edit().putString("epoch", "after-logout").commit();
    activity.onNewIntent(stale);
    assertEquals("https://books.example/?book=b1", shadowOf(activity.mainWebView).getLastLoadedUrl());
  }
}
