package com.telnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
  private static void online(boolean on) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  private MainActivity start() {
    online(true);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void backClosesOverlayThenGoesBackThenLeaves() {
    MainActivity activity = start();
    ShadowWebView web = shadowOf(activity.mainWebView);
    web.setCanGoBack(true);
    activity.openOverlayPage("https://elsewhere.example/");

    activity.onBackPressed();
    assertNull(activity.overlayLayout);
    assertEquals(0, web.getGoBackInvocations());

    activity.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertTrue(!activity.isFinishing());

    web.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deniedNotificationPermissionReachesPage() {
    MainActivity activity = start();
    activity.registerPush("user-1", "1");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

    activity.onRequestPermissionsResult(
      request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(!activity.notificationAsked);
    assertTrue(shadowOf(activity.mainWebView).getLastEvaluatedJavascript().contains("notifications-denied"));
  }

  @Test
  public void offlineButtons() {
    MainActivity activity = start();
    online(false);
    activity.navigateTo("https://books.example/library");
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());

    activity.offlineContent.getChildAt(4).performClick(); // retry, still offline
    assertEquals(View.VISIBLE, activity.offlinePanel.getVisibility());

    online(true);
    activity.offlineContent.getChildAt(4).performClick(); // retry, online again
    assertEquals("https://books.example/library", shadowOf(activity.mainWebView).getLastLoadedUrl());

    online(false);
    activity.showOfflinePage("https://books.example/library");
    activity.offlineContent.getChildAt(3).performClick(); // offline library
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, activity.offlinePanel.getVisibility());
    assertEquals(View.VISIBLE, activity.mainWebView.getVisibility());
    assertEquals(
      "https://books.example/offline-library.html", shadowOf(activity.mainWebView).getLastLoadedUrl());
  }
}
