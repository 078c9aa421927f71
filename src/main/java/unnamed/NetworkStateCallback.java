package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;

import com.telnezo.app.MainActivity;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback implements Runnable {
  private final MainActivity activity;

  public NetworkStateCallback(MainActivity activity) {
    this.activity = activity;
  }

  // Network callbacks arrive off the UI thread.
  @Override
  public void onAvailable(Network network) {
    activity.runOnUiThread(this);
  }

  // Back online while the offline panel shows: the page that failed is loaded again.
  @Override
  public void run() {
    if (!activity.isDestroyed() && activity.offlinePanel.getVisibility() == View.VISIBLE) {
      activity.navigateTo(activity.currentUrl);
    }
  }
}
