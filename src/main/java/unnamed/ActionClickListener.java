package unnamed;

import android.view.View;

import com.telnezo.app.MainActivity;

// 0 closes the overlay, 1 opens the offline library (served from assets), 2 retries the page that failed.
public final class ActionClickListener implements View.OnClickListener {
  private final MainActivity activity;
  private final int kind;

  public ActionClickListener(MainActivity activity, int kind) {
    this.activity = activity;
    this.kind = kind;
  }

  @Override
  public void onClick(View view) {
    switch (kind) {
      case 0:
        activity.removeOverlay();
        break;
      case 1:
        // With the panel hidden, navigateTo shows the WebView for the offline page.
        activity.offlineMode = true;
        activity.offlinePanel.setVisibility(View.GONE);
        activity.navigateTo(MainActivity.URL + "offline-library.html");
        break;
      case 2:
        activity.navigateTo(activity.currentUrl);
        break;
      default:
        break;
    }
  }
}
