package unnamed;

import android.app.Activity;
import android.content.Intent;

// Kind 0 asks for one permission (input: its name; answer: Boolean granted). Kinds 1 and 2 start an
// activity for its result (input: Intent; answer: Instrumentation.ActivityResult).
public final class ContractSpec {
  public final int kind;

  public ContractSpec(int kind) {
    this.kind = kind;
  }

  public void start(Activity activity, Object input, int requestCode) {
    if (kind == 0) {
      activity.requestPermissions(new String[] {(String) input}, requestCode);
    } else {
      activity.startActivityForResult((Intent) input, requestCode);
    }
  }
}
