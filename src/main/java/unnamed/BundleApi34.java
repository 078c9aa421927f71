/*
 * Reads a SavedParcel from a bundle with the type-checked getter added in API 33.
 */
package unnamed;

import android.os.Bundle;

public final class BundleApi34 {
  public static Object getParcelable(Bundle bundle, String key) {
    return bundle.getParcelable(key, SavedParcel.class);
  }
}
