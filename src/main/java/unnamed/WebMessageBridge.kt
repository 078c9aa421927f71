/*
 * Packs several unrelated adapters into one class: kind and the constructor choose what delegate
 * holds, and each interface method casts delegate to the type it needs, so an instance only serves
 * the methods that match its delegate. Roles include value providers, a forwarding store, a
 * one-way binder call, a WebView provider factory wrapper, a compare-and-set cache of versioned
 * state, a flow backed by a suspend block and a web message listener. The listener turns page
 * messages into BridgeMessage values, checks frame, origin, size and session state, and dispatches
 * a JSON action.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import android.webkit.WebView
import com.telnezo.app.MainActivity
import com.telnezo.app.TelnezoMessagingService
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.json.JSONObject

class WebMessageBridge(
    @JvmField val kind: Int,
    @JvmField val delegate: Any?,
) : WebMessageListenerBoundaryInterface, ValueProvider, ValueStore, ValueFlow, BinderCall, WebViewFactory {
    /**
     * Kind 5 starts with an empty copy-on-write list as its delegate.
     */
    constructor(owner: ListenerOwner) : this(5, CopyOnWriteArrayList<Any?>()) {
        HashMap<Any?, Any?>()
    }

    /**
     * Kind 12 gets a synchronized map, and every other kind gets an AtomicCell seeded with the
     * UNINITIALIZED sentinel, which updateMax always replaces with the first entry.
     */
    constructor(kind: Int) : this(
        kind,
        if (kind == 12) {
            Collections.synchronizedMap<Any?, Any?>(CompactMap(0))
        } else {
            AtomicCell(StateSentinels.UNINITIALIZED)
        },
    )

    /**
     * Kind 2 builds a ContextService from the Context held in a ValueBox; any other kind asks a
     * ValueProvider delegate for a Context and returns its package name, handing a null name to
     * Failures.nullPointer.
     */
    override fun get(): Any? = when (kind) {
        2 -> {
            val context = (delegate as ValueBox).value as Context
            ContextService(context, ConfigFactory(19), ConfigHandler(19), 5)
        }
        else -> {
            val packageName: String? = ((delegate as ValueProvider).get() as Context).packageName
            if (packageName == null) {
                Failures.nullPointer("Cannot return null from a non-@Nullable @Provides method")
            }
            packageName
        }
    }

    /**
     * The delegate store receives a WrappedTransform around the caller's block, not the block
     * itself.
     */
    override fun update(transform: SuspendBlock, continuation: SuspendLambdaBase): Any? {
        return (delegate as ValueStore).update(WrappedTransform(transform, null, 0), continuation)
    }

    /**
     * Sends delegate as a one-way binder call to the client's service, then completes the task
     * source with null, because a one-way transaction returns no result to wait for.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        val resultSource = taskSource as TaskSource
        val service: RemoteServiceProxy = (client as ServiceClient).getService() as RemoteService
        val request = delegate as ParcelableRequest
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(service.descriptor)
        parcel.writeInt(1)
        request.writeToParcel(parcel, 0)
        try {
            // FLAG_ONEWAY makes the call one-way: there is no reply parcel and this thread does not
            // wait.
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // Recycled in finally so the pooled parcel goes back even when transact throws;
            // setResult is then skipped and the exception propagates.
            parcel.recycle()
        }
        resultSource.setResult(null)
    }

    override fun getFeatures(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }

    /**
     * This method and the next two forward to the wrapped provider factory and cast each returned
     * handler to the matching boundary interface with BoundaryProxies.cast.
     */
    override fun createWebView(webView: WebView): WebViewProviderBoundaryInterface {
        return BoundaryProxies.cast(
            WebViewProviderBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).createWebView(webView),
        ) as WebViewProviderBoundaryInterface
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryProxies.cast(
            StaticsBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).statics,
        ) as StaticsBoundaryInterface
    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryProxies.cast(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter,
        ) as WebkitToCompatConverterBoundaryInterface
    }

    fun current(): VersionedState {
        return (delegate as AtomicCell).get() as VersionedState
    }

    // Replaces the cached state unless it holds newer data or is final.
    fun updateMax(entry: VersionedState) {
        val cell = delegate as AtomicCell
        var current: Any?
        var max: Any?
        do {
            // The cell is reread on each pass; if another thread changes it before compareAndSet,
            // the CAS fails and max is recomputed from the fresh value.
            current = cell.get()
            val cached = current as VersionedState?
            max = when {
                // Errors and the initial sentinel are always replaced, so a new entry can recover
                // from a failed state.
                cached is ErrorState || cached == StateSentinels.UNINITIALIZED -> entry
                // Only a strictly higher version wins: with cached version 3, entry 5 is stored,
                // while entry 3 or 2 keeps cached and the CAS simply rewrites the same value.
                cached is DataState -> if (entry.version > cached.version) entry else cached
                // A final state is never replaced.
                cached is FinalState -> cached
                else -> throw UnmatchedBranchException()
            }
            // nulls are stored as a marker object
        } while (!cell.compareAndSet(current ?: InternalSupport.NULL_SYMBOL, max ?: InternalSupport.NULL_SYMBOL))
    }

    override suspend fun collect(collector: ValueCollector) {
        // Runs the delegate suspend block against a wrapper bound to the caller's coroutine
        // context, releasing it in finally however the block ends.
        val safeCollector = SafeValueCollector(collector, coroutineContext)
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                (delegate as SuspendBlock).invoke(safeCollector, continuation)
            }
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    override fun onPostMessage(
        webView: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler,
    ) {
        val messageBoundaryInterface = BoundaryProxies.cast(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val messagePortBoundaryInterfaces = messageBoundaryInterface.ports
        // Each incoming port becomes a PortAdapter with its boundary set, in the original order,
        // even if the message is later dropped.
        val messagePorts = arrayOfNulls<PortAdapter?>(messagePortBoundaryInterfaces.size)
        for (i in messagePortBoundaryInterfaces.indices) {
            val messagePortBoundaryInterface = messagePortBoundaryInterfaces[i]
            val messagePort = PortAdapter()
            messagePort.boundary = BoundaryProxies.cast(WebMessagePortBoundaryInterface::class.java, messagePortBoundaryInterface) as WebMessagePortBoundaryInterface
            messagePorts[i] = messagePort
        }
        // When array-buffer messages are supported the payload carries a type tag: text or a byte
        // buffer, and any other tag yields no message at all.
        val bridgeMessage = if (WebViewFeatureFlags.messageArrayBuffer.isSupported()) {
            val messagePayloadBoundaryInterface = BoundaryProxies.cast(WebMessagePayloadBoundaryInterface::class.java, messageBoundaryInterface.messagePayload) as WebMessagePayloadBoundaryInterface
            when (messagePayloadBoundaryInterface.type) {
                WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_STRING -> BridgeMessage(messagePayloadBoundaryInterface.asString)
                WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_ARRAY_BUFFER -> BridgeMessage(messagePayloadBoundaryInterface.asArrayBuffer)
                else -> null
            }
        } else {
            BridgeMessage(messageBoundaryInterface.data)
        }
        if (bridgeMessage != null) {
            val replyProxyBoundaryInterface: IsomorphicObjectBoundaryInterface =
                BoundaryProxies.cast(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
            val webMessageToJsProxyAdapter = replyProxyBoundaryInterface.getOrCreatePeer(PeerCreator(2, replyProxyBoundaryInterface)) as ReplyProxyAdapter
            val activity: MainActivity = (delegate as ActivityCallbacks).activity
            val origin = sourceOrigin.toString()
            val url = webView.url
            // Actions run only for messages from the main frame, and only when both the sender's
            // origin and the WebView's current URL pass the app's HTTPS URL check; anything else
            // is dropped without a reply.
            if (isMainFrame && AppUtils.isTelnezoHttpsUrl(origin) && AppUtils.isTelnezoHttpsUrl(url)) {
                // The try covers parsing and every handler, so an exception from an activity or
                // service call is swallowed too, not only malformed JSON.
                try {
                    // Text must be non-null and at most 8192 characters; longer text is ignored
                    // before any parse is attempted.
                    if (bridgeMessage.asText() != null && bridgeMessage.asText()!!.length <= 8192) {
                        val json = JSONObject(bridgeMessage.asText())
                        // While the activity reports sessionClearing, every action is ignored,
                        // including repeated purge or logout requests.
                        if (!activity.sessionClearing) {
                            // optString yields an empty string when action is missing, so no
                            // branch matches, and unknown actions fall through silently; count
                            // defaults to 0 and absent string fields become empty strings.
                            when (json.optString("action")) {
                                "account-purge" -> activity.clearSessionState(true)
                                "clearAccountData" -> activity.clearSessionState(true)
                                "logout" -> activity.clearSessionState(false)
                                "update" -> activity.checkForUpdate(true)
                                "notification-settings" -> activity.openNotificationSettings()
                                "push-open-consumed" -> activity.clearPendingNavigationIfMatches(json)
                                "push-register" -> activity.fetchAccountState()
                                "notification-dismiss" -> TelnezoMessagingService.dismissNotification(activity, json.optString("id"), json.optString("kind"))
                                "notification-badge" -> TelnezoMessagingService.setBadgeCount(activity, json.optInt("count", 0))
                                "download" -> activity.startDownload(json.optString("url"), json.optString("title"), json.optString("format"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // malformed messages are ignored
                }
            }
        }
    }

    override fun getData(): ValueFlow? {
        return (delegate as ValueStore).getData()
    }

    override fun toString(): String {
        // Kind 8 shows its string delegate in angle brackets, so a delegate of abc prints as
        // <abc>.
        return if (kind == 8) {
            "<${delegate as String}>"
        } else {
            super.toString()
        }
    }

    /**
     * The list is fixed and does not depend on the delegate.
     */
    override fun getSupportedFeatures(): Array<String?> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }
}
