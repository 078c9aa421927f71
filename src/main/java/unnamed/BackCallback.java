package unnamed;

import com.telnezo.app.MainActivity;

import java.util.ArrayList;

public final class BackCallback {
  public final ArrayList<BackPressCallback> handlers = new ArrayList<>();
  public final ArrayList<AutoCloseable> closeables = new ArrayList<>();
  private final MainActivity activity;

  public BackCallback(MainActivity activity) {
    this.activity = activity;
  }

  // Back closes the overlay first, then steps back in the page history, then leaves as usual.
  public void handleOnBackPressed() {
    if (activity.overlayLayout != null) {
      activity.removeOverlay();
    } else if (activity.mainWebView != null && activity.mainWebView.canGoBack()) {
      activity.mainWebView.goBack();
    } else {
      ((ComponentActivity) activity).defaultBack();
    }
  }

  // Drops every registration and closes what was added for them.
  public void remove() {
    for (BackPressCallback handler : handlers) {
      handler.remove();
    }

    handlers.clear();

    for (AutoCloseable closeable : closeables) {
      try {
        closeable.close();
      } catch (Exception ignored) {
      }
    }

    closeables.clear();
  }
}
