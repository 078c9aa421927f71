package unnamed;

import android.os.Bundle;

import java.util.Map;

/** A delivered push message: the raw extras `b`, and its data map `c`, built on first use. */
public final class mq {
  public final Bundle b;
  public Map<String, String> c;

  public mq(Bundle b) {
    this.b = b;
  }
}
