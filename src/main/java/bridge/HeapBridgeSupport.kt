/*
 * Connects another runtime to the Heap SDK in both directions. Inbound, dispatch maps a method
 * name and argument map to a member that reads typed values through ParamReader, calls Heap and
 * returns null or a small result. Outbound, Heap's RuntimeBridge callbacks and Logger messages go
 * to the runtime through Delegate.send. callDelegate suspends until reply completes the named
 * callback held by delegateTimer. pageviewCache is shared by trackPageview, the pageview readers
 * and reissuePageview, which refer to pageviews by the string keys handed to the runtime.
 */
package bridge

import android.content.Context

import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge

import java.util.Date
import java.util.UUID

import logging.LogLevel
import logging.LogListener
import logging.Logger

import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import activity.ActivityInfo

import pageviews.Pageview

/**
 * Implements RuntimeBridge so Heap can call it after attachRuntimeBridge registers it, and
 * LogListener so Logger can route messages to it after attachLogChannel; context is used only by
 * startRecording.
 */
class HeapBridgeSupport(private val context: Context) : RuntimeBridge, LogListener {
    /**
     * Reports problems in the bridge itself and is passed to every ParamReader call;
     * attachLogChannel disables it.
     */
    private val pipelineLogger = PipelineLogger()
    /**
     * Links pageviews to the random keys given to the runtime, so later calls can refer to a
     * pageview by key.
     */
    private val pageviewCache = PageviewCache()
    /**
     * Holds the pending callbacks created by callDelegate until reply completes them by name.
     */
    private val delegateTimer = DelegateTimer()
    private var loggerAttached = false
    private var previousLogger: LogListener? = null
    /**
     * Passed to every delegateTimer.schedule call in callDelegate as the time an outbound call
     * waits for its answer.
     */
    private var timeoutMillis: Long = 5000
    /**
     * When null, the runtime callbacks fail inside callDelegate and only log an error, log
     * messages are dropped, and both attach methods return false.
     */
    var delegate: Delegate? = null

    //
    // API Methods
    //

    @Throws(InvalidParametersException::class)
    fun identify(params: Map<Any?, Any?>): Any? {
        // The key "identity" is read from params, and the message goes with it for ParamReader to
        // use when the value is invalid.
        Heap.identify(
            ParamReader.readString(
                params,
                "identity",
                "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call.",
                pipelineLogger,
            ),
        )
        // A null result gives the runtime an empty answer, as for the other methods here that
        // return nothing.
        return null
    }

    fun resetIdentity(): Any? {
        Heap.resetIdentity()
        return null
    }

    @Throws(InvalidParametersException::class)
    fun track(params: Map<Any?, Any?>): Any? {
        // processedAt, viewContext and pageview readers get the method name "track" instead of a
        // key, and readPageview gets pageviewCache so it can resolve a pageview the runtime names
        // by key.
        Heap.track(
            event =
                ParamReader.readString(
                    params,
                    "event",
                    "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call.",
                    pipelineLogger,
                ),
            properties =
                ParamReader.readMap(
                    params,
                    "properties",
                    "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call.",
                    pipelineLogger,
                ),
            processedAt =
                ParamReader.readDate(
                    params,
                    "track",
                    pipelineLogger,
                ),
            viewContext =
                ParamReader.readViewContext(
                    params,
                    "track",
                    pipelineLogger,
                ),
            pageview =
                ParamReader.readPageview(
                    params,
                    "track",
                    pageviewCache,
                    pipelineLogger,
                ),
        )
        return null
    }

    @Throws(InvalidParametersException::class)
    fun addEventProperties(params: Map<Any?, Any?>): Any? {
        Heap.addEventProperties(
            ParamReader
                .readMap(
                    params,
                    "properties",
                    "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call.",
                    pipelineLogger,
                ),
        )
        return null
    }

    @Throws(InvalidParametersException::class)
    fun removeEventProperty(params: Map<Any?, Any?>): Any? {
        Heap.removeEventProperty(
            ParamReader
                .readString(
                    params = params,
                    key = "name",
                    message = "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call.",
                    pipelineLogger = pipelineLogger,
                ),
        )
        return null
    }

    fun clearEventProperties(): Any? {
        Heap.clearEventProperties()
        return null
    }

    @Throws(InvalidParametersException::class)
    fun addUserProperties(params: Map<Any?, Any?>): Any? {
        Heap.addUserProperties(
            properties =
                ParamReader
                    .readMap(
                        params = params,
                        key = "properties",
                        message = "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call.",
                        pipelineLogger = pipelineLogger,
                    ),
        )
        return null
    }

    @Throws(InvalidParametersException::class)
    fun trackInteraction(params: Map<Any?, Any?>): Any? {
        // readTargetPair yields a target and a heartbeat ID, and only one of them is used in the
        // branch below.
        val (
            target,
            heartbeatID,
        ) =
            ParamReader.readTargetPair(
                params,
                "trackInteraction",
                pipelineLogger,
            )
        val nodes =
            ParamReader.readNodes(
                params,
                "trackInteraction",
                pipelineLogger,
            )
        // The callback name may be absent, in which case null is passed on to Heap.
        val callbackName =
            ParamReader.readOptionalString(
                params,
                "callbackName",
                "HeapBridgeSupport.trackInteraction received an invalid callback name and will not complete the bridged method call.",
                pipelineLogger,
            )
        val timestamp =
            ParamReader.readDate(
                params,
                "trackInteraction",
                pipelineLogger,
            )
        val viewCtx =
            ParamReader.readViewContext(
                params,
                "trackInteraction",
                pipelineLogger,
            )
        val pageview =
            ParamReader.readPageview(
                params,
                "trackInteraction",
                pageviewCache,
                pipelineLogger,
            )
        // Source properties are read from "sourceProperties", not from "properties" as in track.
        val properties =
            ParamReader
                .readMap(
                    params = params,
                    key = "sourceProperties",
                    message = "HeapBridgeSupport.trackInteraction received invalid source properties and will not complete the bridged method call",
                    pipelineLogger = pipelineLogger,
                )
        // A non-null target picks the target overload. Otherwise the heartbeatID overload is used,
        // so the interaction is still recorded without a target.
        if (target != null) {
            Heap.trackInteraction(
                target,
                nodes,
                callbackName,
                timestamp,
                viewCtx,
                pageview,
                sourceProperties = properties,
            )
        } else {
            Heap.trackInteraction(
                heartbeatID,
                nodes,
                callbackName,
                timestamp,
                viewCtx,
                pageview,
                sourceProperties = properties,
            )
        }
        return null
    }

    @Throws(InvalidParametersException::class)
    fun trackPageview(params: Map<Any?, Any?>): Map<String, Any?> {
        // A fresh key is made for every call, before any parameter is read, and is returned to the
        // runtime only if Heap creates a pageview.
        val pageviewKey = UUID.randomUUID().toString()
        val target =
            ParamReader.readPageviewTarget(
                params,
                "trackPageview",
                pipelineLogger,
            )
        val timestamp =
            ParamReader.readDate(
                params,
                "trackPageview",
                pipelineLogger,
            )
        val viewCtx =
            ParamReader.readViewContext(
                params,
                "trackPageview",
                pipelineLogger,
            )
        val deadKeys =
            ParamReader.readStringList(
                params = params,
                key = "deadKeys",
                message = "HeapBridgeSupport.trackPageview received an invalid list of dead keys and will not complete the bridged method call.",
                pipelineLogger = pipelineLogger,
            )
        // Keys the runtime reports as dead are dropped from the cache before tracking, and the
        // ones actually removed are reported back even if no pageview is created.
        val precedingRemovedKeys = pageviewCache.removeDeadKeys(deadKeys)
        // When Heap returns no pageview, the result holds only "removedKeys", with no
        // "pageviewKey" or "sessionId", so the runtime must check for them.
        val pageview = Heap.trackPageview(target, timestamp, viewCtx, pageviewKey = pageviewKey) ?: return mapOf("removedKeys" to precedingRemovedKeys)
        // The new pageview is handed to the cache with its key, and any keys removed by that step
        // are joined after the earlier ones with +.
        val trailingRemovedKeys = pageviewCache.removedKeys(pageview, pageviewKey)
        return mapOf(
            "pageviewKey" to pageviewKey,
            "sessionId" to pageview.sessionId,
            "removedKeys" to precedingRemovedKeys + trailingRemovedKeys,
        )
    }

    /**
     * Returns false without side effects when there is no delegate or when Logger already routes
     * to this object, so a repeated call changes nothing.
     */
    private fun attachLogChannel(
        @Suppress("UNUSED_PARAMETER") params: Any?,
    ): Any? {
        if (delegate == null || Logger.listener == this) {
            return false
        }
        // These two messages are logged while pipelineLogger is still enabled, so they reach the
        // listener that was active before the switch.
        pipelineLogger.info("Attaching HeapLogger to HeapBridgeSupport. Messages will appear in the target framework.")
        pipelineLogger.debug("Disabling log messages about HeapBridgeSupport to prevent recursive logging.")
        // After the switch, the bridge's own messages would flow through log and delegate.send
        // back to the runtime, so they are turned off first.
        pipelineLogger.enabled = false
        loggerAttached = true
        previousLogger = Logger.listener
        Logger.listener = this
        // This is the first message sent through the new listener, and it reaches the runtime via
        // log.
        Logger.info("Heap logger has been attached to the console.")
        return true
    }

    private fun attachRuntimeBridge(
        @Suppress("UNUSED_PARAMETER") params: Any?,
    ): Any? {
        // Registering without a delegate would make every callback fail, so the call is refused
        // and returns false.
        if (delegate == null) {
            return false
        }
        Heap.addRuntimeBridge(this)
        return true
    }

    @Throws(InvalidParametersException::class)
    fun startRecording(params: Map<Any?, Any?>): Any? {
        // environmentId is required. The options are read from the same params map by readOptions.
        val environmentId =
            ParamReader
                .readString(
                    params = params,
                    key = "environmentId",
                    message = "HeapBridgeSupport.startRecording received an invalid environmentId and will not complete the bridged method call.",
                    pipelineLogger = pipelineLogger,
                )
        val options = ParamReader.readOptions(params, pipelineLogger)
        // context comes from the constructor and is the only place this class uses it.
        Heap.startRecording(context = context, environmentId = environmentId, options = options)
        return null
    }

    @Throws(InvalidParametersException::class)
    fun stopRecording(params: Map<Any?, Any?>): Any? {
        // A missing "deleteUser" value counts as false, so stopping keeps the user unless the
        // runtime asks otherwise.
        val deleteUser =
            ParamReader.readBoolean(
                params = params,
                key = "deleteUser",
                defaultValue = false,
            )
        Heap.stopRecording(deleteUser)
        return null
    }

    /**
     * These getters pass Heap's values straight through; dispatch exposes four of them under
     * shorter names ("environmentId", "identity", "sessionId", "userId").
     */
    fun fetchSessionId(): Any? = Heap.fetchSessionId()

    fun getIdentity(): Any? = Heap.getIdentity()

    fun getEnvironmentId(): Any? = Heap.getEnvironmentId()

    fun getSessionId(): Any? = Heap.getSessionId()

    fun getUserId(): Any? = Heap.getUserId()

    //
    // Runtime Bridge Methods
    //

    override suspend fun onSessionStart(sessionId: String, javascriptEpochTimestamp: Date, foregrounded: Boolean) {
        // The timestamp is sent as epoch milliseconds from Date.time. Any failure, including a
        // missing delegate, is caught and logged here and never returned to Heap.
        try {
            callDelegate(
                method = "sessionDidStart",
                arguments = mapOf(
                    "sessionId" to sessionId,
                    "javascriptEpochTimestamp" to javascriptEpochTimestamp.time,
                    "foregrounded" to foregrounded,
                ),
            )
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while handling session start.", null, t)
        }
    }

    override suspend fun onStartRecording(options: Options) {
        try {
            // Options are turned into a map with toMap before being sent to the runtime.
            callDelegate(
                method = "didStartRecording",
                arguments = mapOf("options" to options.toMap()),
            )
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while handling start recording.", null, t)
        }
    }

    override suspend fun onStopRecording() {
        try {
            // An empty map is sent, so the runtime gets the event name and no arguments.
            callDelegate(
                method = "didStopRecording",
                arguments = emptyMap<String, Any>(),
            )
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while handling stop recording.", null, t)
        }
    }

    override suspend fun onApplicationForegrounded(javascriptEpochTimestamp: Date) {
        try {
            // As with session start, the timestamp is sent as epoch milliseconds.
            callDelegate(
                method = "applicationDidEnterForeground",
                arguments = mapOf("javascriptEpochTimestamp" to javascriptEpochTimestamp.time),
            )
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while handling application foregrounding.", null, t)
        }
    }

    override suspend fun onApplicationBackgrounded(javascriptEpochTimestamp: Date) {
        try {
            // Same shape as foregrounding, with only the method name changed.
            callDelegate(
                method = "applicationDidEnterBackground",
                arguments = mapOf("javascriptEpochTimestamp" to javascriptEpochTimestamp.time),
            )
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while handling application backgrounding.", null, t)
        }
    }

    // Activity changes are not forwarded to the runtime.
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
    }

    /**
     * Returns null in four cases: the pageview has no key in the cache (the runtime is not asked),
     * the runtime answers with a non-string, the returned key is not in the cache (after a
     * warning), or the call throws.
     */
    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, javascriptEpochTimestamp: Date): Pageview? {
        try {
            val pageviewKey = pageviewCache.keyOf(pageview) ?: return null
            val result = callDelegate(
                method = "reissuePageview",
                arguments = mapOf("pageviewKey" to pageviewKey, "sessionId" to sessionId, "javascriptEpochTimestamp" to javascriptEpochTimestamp.time),
            )
            // The runtime's answer must be the key of a pageview it already holds, such as one
            // returned by trackPageview.
            val returnedPageviewKey = result as? String ?: return null
            val reissuedPageview = pageviewCache.find(returnedPageviewKey)
            if (reissuedPageview == null) {
                pipelineLogger.warn("Runtime bridge returned an unknown pageview key from reissuePageview.")
            }
            return reissuedPageview
        } catch (t: Throwable) {
            pipelineLogger.error("Runtime bridge threw an error while attempting to reissue a pageview.", null, t)
            return null
        }
    }

    //
    // Logger Method
    //

    override fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        // With message "x" and a throwable, the text becomes "x", a blank line, then the
        // throwable's toString.
        val fullMessage = if (throwable != null) "$message\n\n$throwable" else message
        val items = mutableMapOf<String, Any>(
            "logLevel" to LogBridge.levelName(logLevel),
            "message" to fullMessage,
        )
        // "source" is added only when present, so the runtime sees the key only for sourced
        // messages.
        source?.let { items["source"] = it }
        // The callback is null because no answer is expected. With no delegate the message is
        // dropped.
        delegate?.send("heapLogger_log", items, null)
    }

    /**
     * Handles the heapLogger_ methods against the global Logger and uses no state of the enclosing
     * bridge, so the caller supplies pipelineLogger.
     */
    object LogBridge {
        @Throws(InvalidParametersException::class)
        fun setLogLevel(arguments: Map<Any?, Any?>, pipelineLogger: PipelineLogger): Any? {
            // Sets the global level, so it affects every Logger user in the process, not only
            // bridged messages.
            Logger.level =
                ParamReader.readLogLevel(
                    params = arguments,
                    method = "heapLogger_setLogLevel",
                    pipelineLogger = pipelineLogger,
                )
            return null
        }

        @Throws(InvalidParametersException::class)
        fun logFromBridge(arguments: Map<Any?, Any?>, pipelineLogger: PipelineLogger): Any? {
            val level =
                ParamReader
                    .readLogLevel(
                        params = arguments,
                        method = "heapLogger_log",
                        pipelineLogger = pipelineLogger,
                    )
            val message =
                ParamReader.readString(
                    params = arguments,
                    key = "message",
                    message = "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                    pipelineLogger = pipelineLogger,
                )
            val source =
                ParamReader.readOptionalString(
                    params = arguments,
                    key = "source",
                    message = "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                    pipelineLogger = pipelineLogger,
                )
            // Each level is sent to the matching Logger call. Any other level, such as NONE, logs
            // nothing.
            when (level) {
                LogLevel.ERROR -> Logger.error(message, source)
                LogLevel.WARN -> Logger.warn(message, source)
                LogLevel.INFO -> Logger.info(message, source)
                LogLevel.DEBUG -> Logger.debug(message, source)
                LogLevel.TRACE -> Logger.trace(message, source)
                else -> {}
            }
            return null
        }

        /**
         * Defaults to the current global level, which is how "heapLogger_logLevel" reports it. The
         * when covers all six levels by name.
         */
        fun levelName(logLevel: LogLevel = Logger.level): String =
            when (logLevel) {
                LogLevel.NONE -> "none"
                LogLevel.ERROR -> "error"
                LogLevel.WARN -> "warn"
                LogLevel.INFO -> "info"
                LogLevel.DEBUG -> "debug"
                LogLevel.TRACE -> "trace"
            }
    }

    //
    // Our internal dispatcher
    //

    @Throws(InvalidParametersException::class, UnknownMethodException::class)
    fun dispatch(method: String, arguments: Map<Any?, Any?>): Any? =
        when (method) {
            "attachLogChannel" -> attachLogChannel(arguments)
            "attachRuntimeBridge" -> attachRuntimeBridge(arguments)
            "addEventProperties" -> addEventProperties(arguments)
            "addUserProperties" -> addUserProperties(arguments)
            "track" -> track(arguments)
            "trackInteraction" -> trackInteraction(arguments)
            "clearEventProperties" -> clearEventProperties()
            "environmentId" -> getEnvironmentId()
            "trackPageview" -> trackPageview(arguments)
            "identity" -> getIdentity()
            "resetIdentity" -> resetIdentity()
            "removeEventProperty" -> removeEventProperty(arguments)
            "identify" -> identify(arguments)
            "fetchSessionId" -> fetchSessionId()
            "sessionId" -> getSessionId()
            "userId" -> getUserId()
            "startRecording" -> startRecording(arguments)
            "stopRecording" -> stopRecording(arguments)
            "heapLogger_log" -> LogBridge.logFromBridge(arguments, pipelineLogger)
            "heapLogger_logLevel" -> LogBridge.levelName()
            "heapLogger_setLogLevel" -> LogBridge.setLogLevel(arguments, pipelineLogger)
            else -> {
                // Unknown names are logged at debug level and then fail the call with
                // UnknownMethodException instead of returning a value.
                pipelineLogger.debug("HeapBridgeSupport received an unknown method invocation: $method.")
                throw UnknownMethodException()
            }
        }

    /**
     * Suspends the caller until delegateTimer invokes the scheduled block with a Result. The
     * runtime triggers this through reply, using the callback name that schedule returned and send
     * carried.
     */
    private suspend fun callDelegate(method: String, arguments: Map<String, Any?>): Any? =
        suspendCoroutine { continuation ->
            val safeDelegate = delegate

            // delegate is read once into a local so that it cannot change between the null check
            // and the send. Without a delegate, the coroutine resumes at once with an exception.
            if (safeDelegate == null) {
                continuation.resumeWithException(Throwable("No delegate"))
                return@suspendCoroutine
            }

            // The Result is passed straight to resumeWith, so a failure given to the timer resumes
            // the caller with that exception.
            safeDelegate.send(method, arguments, delegateTimer.schedule(timeoutMillis) {
                continuation.resumeWith(it)
            })
        }

    /**
     * The runtime answers the call named callbackName with value. An unknown or timed-out name is
     * dropped.
     */
    fun reply(callbackName: String, value: Any?) = delegateTimer.complete(callbackName, Result.success(value))

    /**
     * The runtime's side of the channel: send delivers a method name and its arguments. callback
     * is null when no answer is expected, as for log messages, and otherwise is the name to pass
     * back to reply.
     */
    interface Delegate {
        fun send(method: String, params: Map<*, *>?, callback: String?)
    }
}
