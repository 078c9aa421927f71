/*
 * Writes a display cutout mode straight into the given window layout parameters.
 */
package unnamed;

import android.view.WindowManager;

public final class LayoutParamsHelper {
  public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
    params.layoutInDisplayCutoutMode = mode;
  }
}
