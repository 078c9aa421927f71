package unnamed;

import android.os.Bundle;

import java.util.Map;

/** A delivered push message: the raw extras `bundle`, and its data map `data`, built on first use. */
public final class RemoteMessage {
  public final Bundle bundle;
  public Map<String, String> data;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }
}
