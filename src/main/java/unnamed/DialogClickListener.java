/*
 * Handles a dialog button press. Only kind 3 acts, by launching the install-sources settings for
 * this package; every other kind ignores the click.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.telnezo.app.MainActivity;
import com.telnezo.app.R;

// Kind 3: opens the screen that allows installs from this app; the answer comes back to settingsLauncher.
public final class DialogClickListener implements DialogInterface.OnClickListener {
  private final int kind;
  private final MainActivity activity;

  public DialogClickListener(int kind, MainActivity activity) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (kind == 3) {
      try {
        // The package: URI opens the setting for this app alone, not a list of apps.
        activity.settingsLauncher.launch(
          new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())
          )
        );
      } catch (ActivityNotFoundException ignored) {
        // When no activity handles the action, a toast is shown instead of the app crashing.
        activity.showToast(R.string.action_unavailable);
      }
    }
  }
}
