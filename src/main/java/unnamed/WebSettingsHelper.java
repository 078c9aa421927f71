package unnamed;

import android.webkit.WebSettings;

public final class WebSettingsHelper {
  // API 26+ settings: pages are checked against Safe Browsing.
  public static void enableSafeBrowsing(WebSettings settings) {
    settings.setSafeBrowsingEnabled(true);
  }
}
