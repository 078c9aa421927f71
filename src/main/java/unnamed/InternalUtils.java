package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.TypeIntrinsics;

public final class InternalUtils {
  /** The messaging library's own settings, such as whether notification delegation was set up. */
  public static SharedPreferences getProxyPreferences(Context context) {
    return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
  }

  /** Throws ClassCastException unless the block is a function of that arity. */
  public static Object checkFunctionArity(int arity, Object block) {
    return TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, arity);
  }
}
