/*
 * Pairs each pending runtime call with a random callback name and a timer task, so that each
 * callback runs exactly once. It runs either through complete with the runtime's answer, or with a
 * TimeoutException when the timer fires first. Both paths go through complete, and the remove on
 * the concurrent map decides which one wins.
 */
package bridge

import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlin.concurrent.schedule

/**
 * Keeps the callbacks of runtime calls under unique callback names until the runtime answers or
 * the time-out passes, whichever comes first. Each callback is called once.
 */
class DelegateTimer {
    /**
     * The timer runs on a daemon thread, so pending time-outs never keep the process alive.
     */
    private val timer = Timer("DelegateTimer", true)
    private val callbacks = ConcurrentHashMap<String, (Result<Any?>) -> Unit>()

    /**
     * Returns the callback name the runtime must answer to. Without an answer within
     * timeoutMillis, callback fails with TimeoutException.
     */
    fun schedule(timeoutMillis: Long, callback: (Result<Any?>) -> Unit): String {
        val callbackName = UUID.randomUUID().toString()
        callbacks[callbackName] = callback
        // This task is not cancelled when an answer arrives. When it fires later, complete finds
        // the name gone and does nothing.
        timer.schedule(timeoutMillis) {
            complete(callbackName, Result.failure(TimeoutException("No reply to $callbackName within $timeoutMillis ms.")))
        }
        return callbackName
    }

    /**
     * Hands result to the callback named callbackName. An unknown or timed-out name is dropped.
     */
    fun complete(callbackName: String, result: Result<Any?>) {
        callbacks.remove(callbackName)?.invoke(result)
    }
}
