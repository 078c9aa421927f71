/*
 * A memberless class built from a context, factory, handler and kind.
 */
package unnamed

import android.content.Context

class ContextService(context: Context, factory: ConfigFactory, handler: ConfigHandler, kind: Int)
