package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.telnezo.app.MainActivity;

import java.io.IOException;

// Kind 22 pads its view by the system bar, cutout and keyboard insets (the window is edge to edge).
// Kind 23 is the result callback of a launcher that nothing launches.
public final class Diagnostics implements View.OnApplyWindowInsetsListener, ResultCallback {
  public Diagnostics(int kind) {
  }

  public Diagnostics(int kind, MainActivity activity) {
  }

  public static void fail(String message) throws IOException {
    throw new IOException(message);
  }

  public static void failFor(Object value, String prefix) {
    throw new IllegalArgumentException(prefix + value);
  }

  @Override
  public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets bars = insets.getInsets(
        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()
      );
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return WindowInsets.CONSUMED;
    }

    view.setPadding(
      insets.getSystemWindowInsetLeft(),
      insets.getSystemWindowInsetTop(),
      insets.getSystemWindowInsetRight(),
      insets.getSystemWindowInsetBottom()
    );
    return insets.consumeSystemWindowInsets();
  }

  @Override
  public void onResult(Object result) {
  }
}
