/*
 * Two API-level variants; the older one also sets the stable layout flag before turning off window
 * fitting.
 */
package unnamed;

import android.view.View;
import android.view.Window;

// Lets the content draw behind the system bars.
public final class EdgeToEdgeHelper {
  public static void applyEdgeToEdge35(Window window) {
    window.setDecorFitsSystemWindows(false);
  }

  public static void applyEdgeToEdge30(Window window) {
    View decorView = window.getDecorView();
    // The stable flag keeps the insets steady as the bars show or hide.
    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    window.setDecorFitsSystemWindows(false);
  }
}
