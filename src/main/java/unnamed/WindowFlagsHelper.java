package unnamed;

import android.view.Window;
import android.view.WindowManager;

// API 29 and up.
public final class WindowFlagsHelper {
  // The window paints the bar backgrounds itself, so their transparent colors apply.
  public static void drawSystemBarBackgrounds(Window window) {
    window.clearFlags(
      WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    );
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
  }

  // No contrast scrim is drawn behind the transparent bars.
  public static void disableContrastEnforcement(Window window) {
    window.setStatusBarContrastEnforced(false);
    window.setNavigationBarContrastEnforced(false);
  }
}
