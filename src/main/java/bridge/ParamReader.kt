/*
 * Validates the loosely typed params map that a runtime call carries and turns its values into
 * core types. These include strings, property maps, nodes, dates, view contexts, options and log
 * levels. Every failure goes through invalid, which logs to the caller's PipelineLogger and then
 * throws. So each reader either returns a well-typed value or stops the call before anything
 * reaches the core. Optional values come back as null or empty, and the method name only shapes
 * the error message.
 */
package bridge

import io.heap.core.Node
import io.heap.core.Options
import io.heap.core.ViewContext
import java.util.Date
import logging.LogLevel
import pageviews.Pageview

/**
 * Takes one value out of the params map a runtime sends with a call. An invalid value is written to
 * pipelineLogger as an error, then thrown as InvalidParametersException with the same message.
 * Readers that take a method name build that message from it.
 */
object ParamReader {
    /**
     * Absent, null and non-String values all fail alike; an empty string passes.
     */
    @Throws(InvalidParametersException::class)
    fun readString(params: Map<Any?, Any?>, key: String, message: String, pipelineLogger: PipelineLogger): String =
        params[key] as? String ?: invalid(message, pipelineLogger)

    /**
     * Returns null when the value is absent or null.
     */
    @Throws(InvalidParametersException::class)
    fun readOptionalString(params: Map<Any?, Any?>, key: String, message: String, pipelineLogger: PipelineLogger): String? =
        when (val value = params[key]) {
            // The cast cannot fail, because this branch only holds null or a String.
            null, is String -> value as String?
            else -> invalid(message, pipelineLogger)
        }

    /**
     * Keys must be Strings and values Strings, Numbers or Booleans. An absent map is empty.
     */
    @Throws(InvalidParametersException::class)
    fun readMap(params: Map<Any?, Any?>, key: String, message: String, pipelineLogger: PipelineLogger): Map<String, Any> {
        // Only a missing or null entry counts as absent. Any other value that is not a map fails.
        val map = params[key] ?: return emptyMap()
        if (map !is Map<*, *>) invalid(message, pipelineLogger)
        // One bad entry fails the whole map. For example, {"a": [1]} fails on its list value, and
        // {1: "x"} fails on its key.
        return map.entries.associate { (name, value) ->
            if (name !is String || !(value is String || value is Number || value is Boolean)) invalid(message, pipelineLogger)
            name to value
        }
    }

    /**
     * An absent list is empty.
     */
    @Throws(InvalidParametersException::class)
    fun readStringList(params: Map<Any?, Any?>, key: String, message: String, pipelineLogger: PipelineLogger): List<String> =
        when (val list = params[key]) {
            // Every element must be a String. For example, ["a", null] and [1] both fail.
            null -> emptyList()
            is List<*> -> list.map { it as? String ?: invalid(message, pipelineLogger) }
            else -> invalid(message, pipelineLogger)
        }

    /**
     * Returns defaultValue when the value is absent or not a Boolean.
     */
    fun readBoolean(params: Map<Any?, Any?>, key: String, defaultValue: Boolean): Boolean = params[key] as? Boolean ?: defaultValue

    /**
     * Reads javascriptEpochTimestamp, in epoch milliseconds.
     */
    @Throws(InvalidParametersException::class)
    fun readDate(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): Date? =
        when (val timestamp = params["javascriptEpochTimestamp"]) {
            // Any Number is accepted and truncated by toLong. For example, 1000.9 gives the date
            // 1000 ms after the epoch.
            null -> null
            is Number -> Date(timestamp.toLong())
            else -> invalid(message(method, "timestamp"), pipelineLogger)
        }

    /**
     * A present viewContext must be a map with a String name. Anything else fails, including a map
     * that has only a title.
     */
    @Throws(InvalidParametersException::class)
    fun readViewContext(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): ViewContext? {
        val viewContext = params["viewContext"] ?: return null
        val name = (viewContext as? Map<*, *>)?.get("name") as? String ?: invalid(message(method, "view context"), pipelineLogger)
        return ViewContext(name)
    }

    /**
     * Returns null when pageviewKey is absent or not in pageviewCache.
     */
    @Throws(InvalidParametersException::class)
    fun readPageview(params: Map<Any?, Any?>, method: String, pageviewCache: PageviewCache, pipelineLogger: PipelineLogger): Pageview? =
        readOptionalString(params, "pageviewKey", message(method, "pageview key"), pipelineLogger)?.let { pageviewCache.find(it) }

    /**
     * The target is required: an absent or null target fails inside readNode.
     */
    @Throws(InvalidParametersException::class)
    fun readPageviewTarget(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): Node =
        readNode(params["target"], message(method, "target"), pipelineLogger)

    /**
     * An absent list is empty.
     */
    @Throws(InvalidParametersException::class)
    fun readNodes(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): List<Node> {
        // The message is built once and shared by every element, so a bad node at any position
        // reports the same text.
        val message = message(method, "list of nodes")
        return when (val nodes = params["nodes"]) {
            null -> emptyList()
            is List<*> -> nodes.map { readNode(it, message, pipelineLogger) }
            else -> invalid(message, pipelineLogger)
        }
    }

    /**
     * Reads target and heartbeatID, each optional, but not both absent.
     */
    @Throws(InvalidParametersException::class)
    fun readTargetPair(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): Pair<Node?, String?> {
        val message = message(method, "target or heartbeatID")
        // A target that is present must be a valid node, but a null target counts as absent. So
        // {"heartbeatID": "beat", "target": null} passes. When both values are present, both are
        // returned.
        val target = params["target"]?.let { readNode(it, message, pipelineLogger) }
        val heartbeatID = readOptionalString(params, "heartbeatID", message, pipelineLogger)
        if (target == null && heartbeatID == null) invalid(message, pipelineLogger)
        return target to heartbeatID
    }

    /**
     * The error message names startRecording whichever method reads the options.
     */
    @Throws(InvalidParametersException::class)
    fun readOptions(params: Map<Any?, Any?>, pipelineLogger: PipelineLogger): Options =
        Options(
            readMap(
                params = params,
                key = "options",
                message = "HeapBridgeSupport.startRecording received invalid options and will not complete the bridged method call.",
                pipelineLogger = pipelineLogger,
            ),
        )

    /**
     * Takes the names LogBridge.levelName gives.
     */
    @Throws(InvalidParametersException::class)
    fun readLogLevel(params: Map<Any?, Any?>, method: String, pipelineLogger: PipelineLogger): LogLevel =
        LogLevel.entries.firstOrNull { HeapBridgeSupport.LogBridge.levelName(it) == params["logLevel"] }
            ?: invalid(message(method, "log level"), pipelineLogger)

    /**
     * A node map is {"nodeName": String, "nodeText": String or absent}.
     */
    private fun readNode(node: Any?, message: String, pipelineLogger: PipelineLogger): Node {
        // A value that is not a map, including null, fails.
        val map = node as? Map<*, *> ?: invalid(message, pipelineLogger)
        val nodeText = map["nodeText"]
        // nodeText may be absent or null, but any other non-String fails, as in {"nodeName":
        // "button", "nodeText": 1}. A missing nodeName fails as well.
        if (nodeText != null && nodeText !is String) invalid(message, pipelineLogger)
        return Node(map["nodeName"] as? String ?: invalid(message, pipelineLogger), nodeText as String?)
    }

    /**
     * For example, method track with thing timestamp gives "HeapBridgeSupport.track received an
     * invalid timestamp and will not complete the bridged method call."
     */
    private fun message(method: String, thing: String) =
        "HeapBridgeSupport.$method received an invalid $thing and will not complete the bridged method call."

    /**
     * Returns Nothing, so readers can use it after ?: or in a when branch. The message is logged
     * before the throw, so it is logged even when a caller catches the exception.
     */
    private fun invalid(message: String, pipelineLogger: PipelineLogger): Nothing {
        pipelineLogger.error(message, null, null)
        throw InvalidParametersException(message)
    }
}

/**
 * The options map the runtime gave to startRecording, as readOptions read it.
 */
fun Options.toMap(): Map<String, Any> = values
