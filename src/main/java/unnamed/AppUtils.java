/*
 * Gathers static helpers: exception suppression and rethrow, trace sections and trace-enabled
 * checks, process-name lookup, bundle parcelable reads, coroutine exception routing and
 * continuation interception, a lock-free linked segment search, URL and book-id checks for one
 * fixed HTTPS host, and JavaScript snippets that dispatch events into a web page. The static
 * fields serve as lazily filled caches shared by every caller: getProcessName fills processName
 * and processId, and isTraceEnabled fills isTagEnabledMethod and traceTagApp. closeWithSuppressed
 * and handleCoroutineException both go through addSuppressedException, and sneakyThrow lets
 * checked throwables escape without being declared. The URL checks build on isTelnezoHttpsUrl, and
 * buildPushTokenScript wraps buildDispatchEventScript.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.Trace;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

import org.json.JSONObject;

import sun.misc.Unsafe;

public abstract class AppUtils implements Dispatchable {
    public static Context appContext;
    public static Boolean isDebugBuild;
    public static boolean traceEnabledCached;
    public static int traceTagCheckCount;
    public static String processName;
    public static int processId;
    public static Boolean traceSupportedCache;
    public static long traceTagApp;
    public static Method isTagEnabledMethod;
    /**
     * Sentinels compared by identity; for example, findSegment returns STATE_CLOSED when a node's
     * next link holds it.
     */
    public static final WebMessageBridge STATE_CLOSED = new WebMessageBridge(8, "CLOSED");
    public static final WebMessageBridge STATE_COMPLETING_ALREADY = new WebMessageBridge(8, "COMPLETING_ALREADY");
    public static final WebMessageBridge STATE_COMPLETING_WAITING_CHILDREN = new WebMessageBridge(8, "COMPLETING_WAITING_CHILDREN");
    public static final WebMessageBridge STATE_COMPLETING_RETRY = new WebMessageBridge(8, "COMPLETING_RETRY");
    public static final WebMessageBridge STATE_TOO_LATE_TO_CANCEL = new WebMessageBridge(8, "TOO_LATE_TO_CANCEL");
    public static final WebMessageBridge STATE_SEALED = new WebMessageBridge(8, "SEALED");
    public static final ActiveFlag FALSE_RESULT = new ActiveFlag(false);
    public static final ActiveFlag TRUE_RESULT = new ActiveFlag(true);
    public static final IntMarker LOCK_HOLDER = new IntMarker(2);
    public static final Object LOCK = new Object();

    @Override
    public abstract void dispatch();

    /**
     * Default no-op hooks that subclasses may override; only dispatch must be implemented.
     */
    public void onReset(){}

    public void setLightStatusBars(){}

    public void setLightNavigationBars(){}

    /**
     * Skips the call when both throwables are the same object, because addSuppressed rejects
     * self-suppression. With a null or KITKAT-or-later PlatformVersion.sdkInt the built-in call is
     * used; otherwise the reflective SuppressedCompat method is invoked if present, and nothing
     * happens if it is null. Any failure is rethrown unchanged through sneakyThrow.
     */
    public static void addSuppressedException(Throwable primary, Throwable suppressed) {
        try {
            if (primary != suppressed) {
                Integer sdkInt = PlatformVersion.sdkInt;
                if (sdkInt == null || sdkInt >= Build.VERSION_CODES.KITKAT) {
                    primary.addSuppressed(suppressed);
                    return;
                }
                Method method = SuppressedCompat.addSuppressedMethod;
                if (method != null) {
                    method.invoke(primary, suppressed);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Names longer than 127 characters keep only their first 127, because Trace.beginSection
     * rejects longer names; a 200-character name keeps characters 0 to 126.
     */
    public static final void beginTraceSection(String sectionName) {
        if (sectionName.length() > 127) {
            sectionName = sectionName.substring(0, 127);
        }
        Trace.beginSection(sectionName);
    }

    /**
     * Zero or negative values throw; for example, 0 fails and 1 passes.
     */
    public static final void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException(StringConcat.concat(parallelism, "Expected positive parallelism level, but got "));
        }
    }

    /**
     * A null closeable is ignored. With no cause, a close failure propagates through sneakyThrow.
     * With a cause, the failure is attached to the cause as suppressed and swallowed, so the
     * caller's original exception stays the one reported.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    addSuppressedException(cause, closeError);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The script returns early unless the page origin matches the fixed host, then dispatches a
     * CustomEvent carrying detail. JSONObject.quote turns the origin and event name into escaped
     * JS string literals, while detail is inserted through its toString as a JSON object literal.
     */
    public static String buildDispatchEventScript(String eventName, JSONObject detail) {
        return "(()=>{if(location.origin!==" + JSONObject.quote("https://books.example") + ")return;window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:" + detail + "}));})()";
    }

    // Walks the linked segments from startSegment until one with at least the given id that is not removed,
    // appending new segments when the end of the list is reached.
    public static final Object findSegment(Segment startSegment, long id, SegmentFactory segmentFactory) {
        // Each pass of the outer loop rescans from the segment reached through a non-null next
        // link.
        while (true) {
            Segment current = startSegment;
            while (true) {
                if (current.id >= id && !current.isRemoved()) {
                    return current;
                }
                // Volatile read of the next link through Unsafe, so that segments appended by
                // other threads are seen.
                Object next = UnsafeAccess.unsafe.getObjectVolatile(current, ListNode.nextOffset);
                // The closed marker is returned in place of a segment, so callers must check for
                // it by identity.
                if (next == STATE_CLOSED) {
                    return STATE_CLOSED;
                }
                startSegment = (Segment) next;
                if (startSegment != null) {
                    break;
                }
                // At the tail a candidate segment with the following id is built; a tail with id 4
                // yields id 5.
                Segment created = segmentFactory.create(current.id + 1L, current);
                Unsafe unsafe;
                long offset;
                do {
                    unsafe = UnsafeAccess.unsafe;
                    offset = ListNode.nextOffset;
                    // The CAS links the candidate only while next is still null. If another thread
                    // links first, the loop ends, current stays the same, and the scan follows
                    // that thread's segment while this candidate is dropped.
                    if (unsafe.compareAndSwapObject(current, offset, null, created)) {
                        // A tail that was marked removed gets remove() called again once it has a
                        // successor.
                        if (current.isRemoved()) {
                            current.remove();
                        }
                        // The new segment is then tested against id on the next inner iteration.
                        current = created;
                        break;
                    }
                } while (unsafe.getObjectVolatile(current, offset) == null);
            }
        }
    }

    /**
     * Returns the cached name when there is one. On API 28 and later, Application.getProcessName
     * supplies it; earlier releases read /proc/<pid>/cmdline. A null result is stored too, so the
     * cache check fails and the next call tries again.
     */
    public static String getProcessName() {
        String cachedName = processName;
        if (cachedName != null) {
            return cachedName;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String currentProcessName = Application.getProcessName();
            processName = currentProcessName;
            return currentProcessName;
        }
        String name = null;
        // The pid is cached in processId, where 0 means it has not been read yet.
        int pid = processId;
        if (pid == 0) {
            pid = android.os.Process.myPid();
            processId = pid;
        }
        if (pid > 0) {
            // Before API 28 the process name is read from /proc/<pid>/cmdline.
            BufferedReader bufferedReader = null;
            try {
                String cmdlinePath = "/proc/" + pid + "/cmdline";
                // Disk reads are allowed only while the file is opened, and the previous policy is
                // restored in finally even if the open throws.
                StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
                try {
                    bufferedReader = new BufferedReader(new FileReader(cmdlinePath));
                } finally {
                    StrictMode.setThreadPolicy(oldPolicy);
                }
                // readLine returns null for an empty file, a case checked by
                // CoreUtils.checkNotNull; trim also strips trailing NUL characters, since they
                // sort below space.
                String line = bufferedReader.readLine();
                CoreUtils.checkNotNull(line);
                name = line.trim();
            } catch (IOException e) {
                name = null;
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        processName = name;
        return name;
    }

    /**
     * On API 34 and later the read goes to BundleApi34. Earlier releases read without a type and
     * return the value only if it is a SavedParcel, so a missing key or another type yields null.
     */
    public static Object getParcelableValue(Bundle bundle, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return BundleApi34.getParcelable(bundle, key);
        }
        Parcelable parcelable = bundle.getParcelable(key);
        if (SavedParcel.class.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    /**
     * A handler found under HandlerKeys.exceptionHandlerKey takes the exception and the method
     * returns. If there is no handler, or the handler throws, CoreUtils.handleUncaughtException
     * gets it instead.
     */
    public static final void handleCoroutineException(CoroutineCtx context, Throwable exception) {
        try {
            ExceptionHandler handler = (ExceptionHandler) context.get(HandlerKeys.exceptionHandlerKey);
            if (handler != null) {
                handler.handleException(exception);
                return;
            }
        } catch (Throwable handlerError) {
            // A handler error other than the exception itself becomes the cause of a new
            // RuntimeException, with the original attached as suppressed; a rethrown original
            // passes on unchanged.
            if (exception != handlerError) {
                RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerError);
                addSuppressedException(runtimeException, exception);
                exception = runtimeException;
            }
        }
        CoreUtils.handleUncaughtException(context, exception);
    }

    /**
     * A BaseTaskContinuation gets its Interceptor wrapper, or itself when there is no interceptor,
     * and the result is cached in base.intercepted so later calls return the same object. Any
     * other continuation comes back unchanged.
     */
    public static TaskContinuation intercepted(TaskContinuation continuation) {
        BaseTaskContinuation base = continuation instanceof BaseTaskContinuation ? (BaseTaskContinuation) continuation : null;
        // The assignment inside the condition puts an already cached value in continuation, which
        // is then returned below.
        if (base != null && (continuation = base.intercepted) == null) {
            Interceptor interceptor = (Interceptor) base.getContext().get(ContextKeys.interceptorKey);
            TaskContinuation result = interceptor != null ? new InterceptedContinuation(interceptor, base) : base;
            base.intercepted = result;
            return result;
        }
        return continuation;
    }

    /**
     * A StateBox yields its state; any other value, including null, is returned as is.
     */
    public static final Object unwrapValue(Object value) {
        StateBox box = value instanceof StateBox ? (StateBox) value : null;
        return box != null ? box.state : value;
    }

    /**
     * Matches the whole string: 1 to 128 letters, digits, underscores or hyphens. For example,
     * "abc_1" passes, while "", "a/b" and null fail.
     */
    public static boolean isValidBookId(String bookId) {
        return bookId != null && bookId.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * The scheme must be https and the host the fixed one, both compared case-insensitively, with
     * no user info and the default port or 443, so port 8443 fails. A malformed or null URL throws
     * a RuntimeException from URI.create, which yields false.
     */
    public static boolean isTelnezoHttpsUrl(String url) {
        try {
            URI uri = URI.create(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && "books.example".equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isLibraryExportUrl(String url) {
        if (!isTelnezoHttpsUrl(url)) {
            return false;
        }
        // Parsing cannot throw here, because the same string parsed above. The decoded path must
        // equal one of the names exactly; the query is ignored, and a trailing slash fails.
        String path = URI.create(url).getPath();
        return "/library_export_file".equals(path)
                || "/library_export_file.php".equals(path)
                || "/shop_admin_book_export".equals(path)
                || "/shop_admin_book_export.php".equals(path);
    }

    public static boolean isReaderUrl(String url) {
        if (!isTelnezoHttpsUrl(url)) {
            return false;
        }
        // Same exact-path rule as isLibraryExportUrl, with three reader paths.
        String path = URI.create(url).getPath();
        return "/reader".equals(path) || "/reader.php".equals(path) || "/offline-reader.html".equals(path);
    }

    /**
     * A valid book id wins and builds the URL; its pattern admits only characters that are plain
     * in a query. Otherwise currentUrl is kept if it passes the host check and is at most 2048
     * characters long, and null is returned otherwise.
     */
    public static String resolveBookUrl(String currentUrl, String requestedBook) {
        if (isValidBookId(requestedBook)) {
            return "https://books.example/?book=" + requestedBook;
        }
        if (isTelnezoHttpsUrl(currentUrl) && currentUrl.length() <= 2048) {
            return currentUrl;
        }
        return null;
    }

    /**
     * The outer script returns unless window.telnezoAccount exists and its id and generation,
     * compared as strings, equal the quoted arguments. Only then does the origin-checked dispatch
     * of "telnezo-push-token" run.
     */
    public static String buildPushTokenScript(JSONObject data, String accountId, String accountGeneration) {
        return "(()=>{const a=window.telnezoAccount;if(!a||String(a.id)!==" + JSONObject.quote(accountId) + "||String(a.generation)!==" + JSONObject.quote(accountGeneration) + ")return;" + buildDispatchEventScript("telnezo-push-token", data) + "})()";
    }

    /**
     * Uses TraceApi29 on API 29 and later. Earlier releases reflect Trace.TRACE_TAG_APP and
     * isTagEnabled(long) once, caching both for later calls.
     */
    public static final boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return TraceApi29.isEnabled();
        }
        try {
            Method methodIsTagEnabled = isTagEnabledMethod;
            if (methodIsTagEnabled == null) {
                Field field = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = field.getLong(null);
                Method method = Trace.class.getMethod("isTagEnabled", Long.TYPE);
                isTagEnabledMethod = method;
                methodIsTagEnabled = method;
            }
            if (methodIsTagEnabled != null) {
                return (Boolean) methodIsTagEnabled.invoke(null, traceTagApp);
            }
            throw new IllegalArgumentException("Required value was null.");
        } catch (Exception e) {
            // Errors thrown inside isTagEnabled are unwrapped: a RuntimeException is rethrown and
            // anything else is wrapped. Other reflection failures are logged and reported as
            // false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
