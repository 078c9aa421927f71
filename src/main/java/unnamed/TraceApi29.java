/*
 * Reports whether system tracing is active, via Trace.isEnabled from API 29.
 */
package unnamed;

import android.os.Trace;

public final class TraceApi29 {
  public static boolean isEnabled() {
    return Trace.isEnabled();
  }
}
