/*
 * Installs a window-insets listener on a view, replacing any earlier one.
 */
package unnamed;

import android.view.View;

public final class ViewInsetsBinder {
  public static void bind(View view, View.OnApplyWindowInsetsListener listener) {
    view.setOnApplyWindowInsetsListener(listener);
  }
}
