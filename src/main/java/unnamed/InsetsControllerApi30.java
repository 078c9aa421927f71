/*
 * Sets light status or navigation bars through the insets controller's appearance flags; dispatch
 * does nothing.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

// Light bars (dark icons) through the window's insets controller, API 30 and up.
public class InsetsControllerApi30 extends AppUtils {
  private final Window window;

  public InsetsControllerApi30(Window window) {
    this.window = window;
  }

  @Override
  public void dispatch() {
  }

  @Override
  public void setLightStatusBars() {
    int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    // Passing the mask as both value and mask turns on this appearance bit only and leaves the
    // other bits as they are.
    window.getInsetsController().setSystemBarsAppearance(mask, mask);
  }

  @Override
  public void setLightNavigationBars() {
    int mask = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    window.getInsetsController().setSystemBarsAppearance(mask, mask);
  }
}
