/*
 * Anything that hands out its RemoteServiceProxy through getService().
 */
package unnamed

interface ServiceClient {
    fun getService(): RemoteServiceProxy
}
