/*
 * Takes the page's account answer from a script evaluation and registers push with its id and
 * generation, but only while the session it was asked for is still current.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.telnezo.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfoCallback implements ValueCallback<String> {
  private final MainActivity activity;
  private final long generation;

  public AccountInfoCallback(MainActivity activity, long generation) {
    this.activity = activity;
    this.generation = generation;
  }

  /** The page answers null or {"id": ..., "generation": ...} (both strings). */
  @Override
  public void onReceiveValue(String value) {
    // A changed generation or a session being cleared makes the answer stale.
    if (generation != activity.sessionGeneration || activity.sessionClearing || value == null || "null".equals(value)) return;
    try {
      JSONObject account = new JSONObject(value);
      activity.registerPush(account.getString("id"), account.getString("generation"));
    } catch (JSONException ignored) {
    }
  }
}
