/*
 * Smoke launch run as a test: starts MainActivity under Robolectric and prints the app name, the
 * URL the WebView loaded and whether the offline panel is showing.
 */
package com.telnezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host: `mvn -q test -Dtest=LaunchApp` launches MainActivity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void launch() throws Exception {
    TestSupport.startSite();
    TestSupport.online(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("MainActivity started: " + activity.getString(R.string.app_name));
    System.out.println("WebView loaded: " + shadowOf(activity.mainWebView).getLastLoadedUrl());
    boolean offline = activity.offlinePanel.getVisibility() == View.VISIBLE;
    System.out.println("Offline panel: " + (offline ? "shown" : "hidden"));
    // The panel's texts print only when the panel is visible.
    if (offline) print(activity.offlinePanel, "  ");
  }

  /**
   * Prints each TextView's text depth first, buttons included since they extend TextView,
   * indenting two more spaces per nesting level.
   */
  private static void print(View view, String indent) {
    if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }
}
