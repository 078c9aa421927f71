/*
 * Gives short names for stream, atomic, flow, function and exception types; each alias is fully
 * interchangeable with its target type.
 */
package unnamed

typealias SourceStream = java.io.InputStream
typealias AtomicCell = java.util.concurrent.atomic.AtomicReference<Any?>
typealias ValueFlow = kotlinx.coroutines.flow.Flow<Any?>
typealias ValueCollector = kotlinx.coroutines.flow.FlowCollector<Any?>
typealias SuspendBlock = Function2<Any?, Any?, Any?>
typealias TriFunction = Function3<Any?, Any?, Any?, Any?>
/**
 * Unlike the plain Function aliases above, DataTransform is a suspending function type.
 */
typealias DataTransform<A, B> = suspend (A) -> B
typealias DataState = DataSnapshot<*>
typealias UnmatchedBranchException = NoWhenBranchMatchedException
typealias BinderCall = java.util.function.BiConsumer<Any?, Any?>
typealias ParcelableRequest = android.os.Parcelable
