package unnamed

import android.os.IBinder

/** A client-side proxy of a remote binder service. */
open class RemoteServiceProxy(@JvmField val remote: IBinder, @JvmField val descriptor: String)
