/*
 * Checks HeapBridgeSupport end to end through dispatch, with the shared Heap core behind it and a
 * recording Delegate in front of it. The recorder stores every message sent and keeps the last
 * callback name. While replying is true, it answers at once through reply with whatever answer
 * returns for that method. Many checks read events back from the log: once the log channel is
 * attached, each line the core logs arrives as a heapLogger_log message, and lastLine takes the
 * newest one.
 */
package bridge

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Drives HeapBridgeSupport through dispatch as a runtime does, with a Delegate that records what
 * it gets and answers each callback name.
 */
@RunWith(RobolectricTestRunner::class)
class HeapBridgeSupportTest {
    /**
     * Messages can arrive from another thread; the time-out test polls this list while it waits
     * for one.
     */
    private val sent = CopyOnWriteArrayList<Pair<String, Map<*, *>?>>()
    /**
     * When false, callbacks stay unanswered, so the time-out path can be tested.
     */
    private var replying = true
    /**
     * Maps a method name to the value replied for it. By default every method is answered with
     * null.
     */
    private var answer: (String) -> Any? = { null }
    /**
     * Only a non-null callback name replaces the stored one, so a later message without a callback
     * name does not erase it.
     */
    private var lastCallback: String? = null
    /**
     * Set in setUp. The recorder refers to it when replying.
     */
    private lateinit var support: HeapBridgeSupport
    private val recorder =
        object : HeapBridgeSupport.Delegate {
            override fun send(method: String, params: Map<*, *>?, callback: String?) {
                sent += method to params
                lastCallback = callback ?: lastCallback
                if (callback != null && replying) support.reply(callback, answer(method))
            }
        }
    private val target = mapOf("nodeName" to "home")

    @Before
    fun setUp() {
        support = HeapBridgeSupport(RuntimeEnvironment.getApplication())
        support.delegate = recorder
        // The core is one object for the whole run, so each test begins with it stopped.
        call("heapLogger_setLogLevel", "logLevel" to "info")
        call("stopRecording", "deleteUser" to true)
        // Attaching as a runtime bridge lets the core's messages, such as sessionDidStart, reach
        // the recorder.
        call("attachRuntimeBridge")
    }

    @Test
    fun recording() {
        call("startRecording", "environmentId" to "env", "options" to mapOf("captureText" to false))
        assertEquals("env", call("environmentId"))
        // didStartRecording carries the options map back exactly as it was given.
        assertEquals(mapOf("captureText" to false), params("didStartRecording")["options"])
        call("identify", "identity" to "ann")
        call("stopRecording")
        assertNotNull(params("didStopRecording"))
        // Once stopped, getters return null, because the core answers them only while recording.
        assertNull(call("environmentId"))
        // A plain stop keeps the identity, so it is still there after a restart. Only deleteUser
        // clears it.
        start()
        assertEquals("ann", call("identity"))
        call("stopRecording", "deleteUser" to true)
        start()
        assertNull(call("identity"))
    }

    @Test
    fun identity() {
        start()
        call("identify", "identity" to "ann")
        assertEquals("ann", call("identity"))
        val userId = call("userId")
        assertNotNull(userId)
        call("resetIdentity")
        assertNull(call("identity"))
        // resetIdentity makes a new random user id, so it differs from the old one.
        assertNotEquals(userId, call("userId"))
    }

    @Test
    fun sessions() {
        // There is no session before startRecording.
        assertNull(call("sessionId"))
        start()
        val sessionId = call("sessionId")
        assertEquals(sessionId, params("sessionDidStart")["sessionId"])
        assertEquals(sessionId, call("fetchSessionId"))
        call("resetIdentity")
        // resetIdentity starts a new session, and its sessionDidStart message carries the same id
        // that fetchSessionId now returns.
        assertEquals(params("sessionDidStart")["sessionId"], call("fetchSessionId"))
        assertNotEquals(sessionId, call("sessionId"))
    }

    @Test
    fun track() {
        call("attachLogChannel")
        start()
        val pageview = pageview()
        call("addEventProperties", "properties" to mapOf("a" to 1, "b" to "x"))
        call("removeEventProperty", "name" to "b")
        call("addUserProperties", "properties" to mapOf("plan" to "pro"))
        // The logged properties merge the event properties with the call's own. a=1 remains after
        // b is removed, and c=true is added. The timestamp 1000 shows up as the date's time in ms.
        call("track", "event" to "buy", "properties" to mapOf("c" to true), "javascriptEpochTimestamp" to 1000L, "pageviewKey" to pageview["pageviewKey"])
        val line = lastLine()
        assertTrue(line, line.contains("event buy with properties {a=1, c=true} at 1000, view null, pageview of session ${pageview["sessionId"]}"))
        assertTrue(line, line.contains("user properties {plan=pro}"))
        call("clearEventProperties")
        // An unknown pageviewKey is not an error. The event is tracked without a pageview, hence
        // "session null". clearEventProperties leaves the properties empty.
        call("track", "event" to "buy", "pageviewKey" to "unknown")
        assertTrue(lastLine(), lastLine().contains("properties {} at"))
        assertTrue(lastLine(), lastLine().contains("pageview of session null"))
    }

    @Test
    fun trackInteraction() {
        call("attachLogChannel")
        start()
        call(
            "trackInteraction",
            "target" to mapOf("nodeName" to "button", "nodeText" to "Buy"),
            "nodes" to listOf(mapOf("nodeName" to "form")),
            "viewContext" to mapOf("name" to "Cart"),
            "sourceProperties" to mapOf("s" to 1),
        )
        val line = lastLine()
        assertTrue(line, line.contains("interaction with Node(nodeName=button, nodeText=Buy) in [Node(nodeName=form, nodeText=null)]"))
        assertTrue(line, line.contains("properties {s=1}") && line.contains("view Cart"))
        // A null target together with a heartbeatID is accepted as the heartbeat form of an
        // interaction.
        call("trackInteraction", "heartbeatID" to "beat", "target" to null)
        assertTrue(lastLine(), lastLine().contains("interaction of heartbeat beat"))
    }

    @Test
    fun trackPageview() {
        start()
        val first = pageview()
        // A new pageview belongs to the current session.
        assertEquals(call("sessionId"), first["sessionId"])
        // A dead key that is not in the cache, such as "unknown", is left out of removedKeys.
        val second = pageview("deadKeys" to listOf(first["pageviewKey"], "unknown"))
        assertEquals(listOf(first["pageviewKey"]), second["removedKeys"])
        // The new session makes the next stored pageview evict the old session's key, which then
        // comes back in removedKeys.
        call("resetIdentity")
        val third = pageview()
        assertEquals(listOf(second["pageviewKey"]), third["removedKeys"])
        call("stopRecording")
        // The ended session's key is gone already, so only the third is removed.
        val deadKeys = listOf(second["pageviewKey"], third["pageviewKey"])
        // While stopped, trackPageview returns only removedKeys, with no pageviewKey or sessionId,
        // because the core gives no pageview.
        assertEquals(mapOf("removedKeys" to listOf(third["pageviewKey"])), pageview("deadKeys" to deadKeys))
    }

    @Test
    fun attachLogChannel() {
        // Only the first attach returns true and sends the attached message. Later attaches return
        // false, even through a fresh instance.
        assertEquals(true, call("attachLogChannel"))
        assertEquals(mapOf("logLevel" to "info", "message" to "Heap logger has been attached to the console."), params("heapLogger_log"))
        assertEquals(false, call("attachLogChannel"))
        assertEquals(false, HeapBridgeSupport(RuntimeEnvironment.getApplication()).dispatch("attachLogChannel", emptyMap()))
        // The bridge's own messages no longer reach the log, so they cannot loop back.
        val count = sent.size
        assertThrows(InvalidParametersException::class.java) { call("identify") }
        assertEquals(count, sent.size)
    }

    @Test
    fun heapLogger() {
        call("attachLogChannel")
        call("heapLogger_setLogLevel", "logLevel" to "debug")
        assertEquals("debug", call("heapLogger_logLevel"))
        call("heapLogger_log", "logLevel" to "debug", "message" to "hello", "source" to "app")
        assertEquals(mapOf("logLevel" to "debug", "message" to "hello", "source" to "app"), params("heapLogger_log"))
        call("heapLogger_setLogLevel", "logLevel" to "warn")
        // At warn level, a line at info is dropped, and so is a line at none. So the newest logged
        // line is still hello.
        call("heapLogger_log", "logLevel" to "info", "message" to "dropped")
        call("heapLogger_log", "logLevel" to "none", "message" to "dropped")
        assertEquals("hello", lastLine())
    }

    @Test
    fun attachRuntimeBridge() {
        assertEquals(false, HeapBridgeSupport(RuntimeEnvironment.getApplication()).dispatch("attachRuntimeBridge", emptyMap()))
        start()
        // No activity has started yet, so the session starts in the background.
        assertEquals(false, params("sessionDidStart")["foregrounded"])
        // setup brings the activity up to resumed, which moves the app to the foreground.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertNotNull(params("applicationDidEnterForeground")["javascriptEpochTimestamp"])
        activity.stop()
        assertNotNull(params("applicationDidEnterBackground"))
        // The runtime answers with a pageview of its own choosing; only that one becomes current.
        val replied = mutableListOf<Any?>()
        // The answer tracks two pageviews and replies with the first one's key. The second is
        // tracked only so that it is not the one chosen.
        answer = { method ->
            if (method == "reissuePageview") {
                replied += pageview()["pageviewKey"]
                pageview()
                replied.last()
            } else {
                null
            }
        }
        // The second resetIdentity reissues the pageview that the first reissue chose, so its
        // message carries the first replied key.
        pageview()
        call("resetIdentity")
        call("resetIdentity")
        assertEquals(replied.first(), params("reissuePageview")["pageviewKey"])
    }

    @Test
    fun unansweredReissueGivesNullAfterTimeOut() {
        replying = false
        // The log channel goes through another instance, so that this one's own messages still
        // reach it.
        HeapBridgeSupport(RuntimeEnvironment.getApplication()).apply { delegate = recorder }.dispatch("attachLogChannel", emptyMap())
        start()
        pageview()
        // With a current pageview, resetIdentity sends reissuePageview, which the recorder now
        // leaves unanswered.
        call("resetIdentity")
        // Waits up to ten seconds, polling every 50 ms, for the time-out error to come back
        // through the log channel.
        val deadline = System.currentTimeMillis() + 10_000
        while (sent.none { (it.second?.get("message") as? String)?.startsWith(TIMED_OUT) == true }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        // A late answer is dropped.
        support.reply(lastCallback!!, "late")
        // The core keeps this instance as a runtime bridge, so later tests get their answers.
        replying = true
    }

    @Test
    fun errors() {
        call("attachLogChannel")
        start()
        val count = sent.size
        assertEquals(
            "HeapBridgeSupport.heapLogger_setLogLevel received an invalid log level and will not complete the bridged method call.",
            rejects("heapLogger_setLogLevel", "logLevel" to "loud").message,
        )
        rejects("track", "event" to "buy", "javascriptEpochTimestamp" to "now")
        rejects("track", "event" to 1)
        rejects("track", "event" to "buy", "properties" to mapOf("a" to listOf(1)))
        rejects("track", "event" to "buy", "properties" to "a=1")
        rejects("track", "event" to "buy", "viewContext" to mapOf("title" to "Cart"))
        rejects("track", "event" to "buy", "pageviewKey" to 1)
        rejects("trackInteraction", "nodes" to listOf(mapOf("nodeName" to "form")))
        rejects("trackInteraction", "heartbeatID" to "beat", "nodes" to listOf(mapOf("nodeText" to "form")))
        rejects("trackInteraction", "heartbeatID" to "beat", "nodes" to "form")
        rejects("trackInteraction", "target" to mapOf("nodeName" to "button", "nodeText" to 1))
        // A callbackName that is present must be a String.
        rejects("trackInteraction", "heartbeatID" to "beat", "callbackName" to 1)
        rejects("trackPageview", "target" to target, "deadKeys" to listOf(1))
        // trackPageview without a target fails.
        rejects("trackPageview")
        // An options map with a key that is not a String fails.
        rejects("startRecording", "environmentId" to "env", "options" to mapOf(1 to "x"))
        // heapLogger_log needs a message.
        rejects("heapLogger_log", "logLevel" to "info")
        // The rejected calls sent nothing, although each logged an error, because the bridge's own
        // log is off once the log channel is attached.
        assertEquals(count, sent.size)
        assertThrows(UnknownMethodException::class.java) { call("flush") }
        // A reply to a name that was never handed out is dropped without an exception.
        support.reply("unknown", 1)
    }

    /**
     * Arguments are pairs of Any?, so tests can pass null values such as "target" to null.
     */
    private fun call(method: String, vararg arguments: Pair<Any?, Any?>) = support.dispatch(method, mapOf(*arguments))

    /**
     * The method and arguments label the assertion, so a failure shows which call was wrongly
     * accepted.
     */
    private fun rejects(method: String, vararg arguments: Pair<Any?, Any?>) =
        assertThrows("$method ${arguments.toList()}", InvalidParametersException::class.java) { call(method, *arguments) }

    private fun start() = call("startRecording", "environmentId" to "env")

    /**
     * Every pageview uses the same target; extra arguments such as deadKeys are appended.
     */
    private fun pageview(vararg arguments: Pair<Any?, Any?>) = call("trackPageview", "target" to target, *arguments) as Map<*, *>

    /**
     * Returns the newest message sent for method, and throws if none was sent.
     */
    private fun params(method: String) = sent.last { it.first == method }.second!!

    private fun lastLine() = params("heapLogger_log")["message"] as String

    private companion object {
        /**
         * The error line must start with this text followed by the exception's class, which ties
         * the log line to the time-out.
         */
        const val TIMED_OUT = "Runtime bridge threw an error while attempting to reissue a pageview.\n\njava.util.concurrent.TimeoutException"
    }
}
