/*
 * Preference listener: when the fcm_token key changes, it asks the activity to send the push token
 * if one is available, and it ignores all other keys.
 */
package unnamed;

import android.content.SharedPreferences;

import com.telnezo.app.MainActivity;

public final class PushPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final MainActivity activity;

  public PushPrefsListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    if ("fcm_token".equals(key)) activity.sendPushTokenIfAvailable();
  }
}
