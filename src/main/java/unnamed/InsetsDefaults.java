package unnamed;

import android.graphics.Color;

public final class InsetsDefaults {
  // The scrim color behind the system bars: none, the bars stay transparent.
  public static final int value = Color.TRANSPARENT;
}
