/*
 * Same behaviour as the API 30 controller, inherited without overrides.
 */
package unnamed;

import android.view.Window;

public final class InsetsControllerApi35 extends InsetsControllerApi30 {
  public InsetsControllerApi35(Window window) {
    super(window);
  }
}
