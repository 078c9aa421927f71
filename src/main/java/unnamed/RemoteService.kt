/*
 * Concrete RemoteServiceProxy that adds nothing; it passes the binder and descriptor on unchanged.
 */
package unnamed

import android.os.IBinder

class RemoteService(remote: IBinder, descriptor: String) : RemoteServiceProxy(remote, descriptor)
