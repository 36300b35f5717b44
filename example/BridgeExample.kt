/*
 * Runs a whole session of bridged calls against HeapBridgeSupport and prints the traffic in both
 * directions. Each outgoing call prints its method and arguments, then prints either dispatch's
 * result or the exception it threw. The Delegate prints every message that comes back and answers
 * any message that carries a callback name through reply. Recording starts before any identify or
 * track call, because the core ignores those calls while it is not recording.
 */
package example

import android.app.Activity
import bridge.HeapBridgeSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the runtime: every call goes in through dispatch, and every message that comes back is
 * printed and, where it has a callback name, answered through reply. Robolectric is the Android
 * host.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    private val support = HeapBridgeSupport(RuntimeEnvironment.getApplication())

    @Test
    fun run() {
        support.delegate =
            object : HeapBridgeSupport.Delegate {
                override fun send(method: String, params: Map<*, *>?, callback: String?) {
                    println("  <- $method $params")
                    // Messages without a callback name need no answer. For the rest, every method
                    // except reissuePageview is answered with null.
                    if (callback == null) return
                    // A reissued pageview is one the runtime tracks for the new session.
                    val reply = if (method == "reissuePageview") (call("trackPageview", "target" to mapOf("nodeName" to "Home")) as Map<*, *>)["pageviewKey"] else null
                    support.reply(callback, reply)
                }
            }
        call("attachLogChannel")
        call("attachRuntimeBridge")
        call("startRecording", "environmentId" to "example", "options" to mapOf("captureText" to false))
        // The activity is started after startRecording, so the core sees the app come to the
        // foreground while it is recording.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        call("identify", "identity" to "ann@example.com")
        call("addEventProperties", "properties" to mapOf("plan" to "free"))
        call("addUserProperties", "properties" to mapOf("country" to "NZ"))
        val pageview = call("trackPageview", "target" to mapOf("nodeName" to "Home")) as Map<*, *>
        call("track", "event" to "signup", "properties" to mapOf("step" to 2), "pageviewKey" to pageview["pageviewKey"])
        call("trackInteraction", "target" to mapOf("nodeName" to "button", "nodeText" to "Buy"), "nodes" to listOf(mapOf("nodeName" to "form")))
        // Passing the first pageview's key as a dead key should make it come back in this call's
        // removedKeys.
        call("trackPageview", "target" to mapOf("nodeName" to "Cart"), "deadKeys" to listOf(pageview["pageviewKey"]))
        call("resetIdentity")
        // Each of these only reads state and takes no parameters.
        listOf("environmentId", "identity", "userId", "sessionId", "fetchSessionId").forEach { call(it) }
        call("heapLogger_setLogLevel", "logLevel" to "debug")
        call("heapLogger_log", "logLevel" to "debug", "message" to "Hello from the runtime.", "source" to "example")
        call("heapLogger_logLevel")
        call("track", "properties" to mapOf("step" to 3))
        // flush is not a method that dispatch offers, so this prints an UnknownMethodException and
        // the run goes on.
        call("flush")
        // The activity is stopped before stopRecording, so the app goes to the background while
        // the core is still recording. deleteUser then clears the identity, the user id and both
        // property maps.
        activity.stop()
        call("stopRecording", "deleteUser" to true)
    }

    /**
     * Wraps dispatch so that one failing call does not end the run: the exception is printed and
     * null is returned in place of a result.
     */
    private fun call(method: String, vararg arguments: Pair<Any?, Any?>): Any? {
        println("-> $method ${arguments.toMap()}")
        return try {
            support.dispatch(method, mapOf(*arguments)).also { println("   = $it") }
        } catch (e: Exception) {
            println("   ! $e")
            null
        }
    }
}
