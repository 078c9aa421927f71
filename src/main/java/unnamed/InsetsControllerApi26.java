/*
 * Adds light navigation bars, set through the decor view's system UI flag, to the legacy
 * controller.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public final class InsetsControllerApi26 extends InsetsControllerLegacy {
  public InsetsControllerApi26(Window window) {
    super(window);
  }

  @Override
  public void setLightNavigationBars() {
    addFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }
}
