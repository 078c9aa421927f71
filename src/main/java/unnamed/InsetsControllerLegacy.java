package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

// Light bars through the decor view's system UI flags, before API 30. Light navigation bars need API 26.
public class InsetsControllerLegacy extends AppUtils {
  final Window window;

  public InsetsControllerLegacy(Window window) {
    this.window = window;
  }

  @Override
  public void dispatch() {
  }

  @Override
  public void setLightStatusBars() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    addFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  final void addFlag(int flag) {
    View decorView = window.getDecorView();
    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flag);
  }
}
