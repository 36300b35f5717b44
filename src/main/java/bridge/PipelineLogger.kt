/*
 * Forwards bridge messages to the shared Logger at the matching level. Every level is gated by the
 * one mutable enabled flag, which starts true.
 */
package bridge

import logging.Logger

/**
 * HeapBridgeSupport's own log. Messages go to Logger while enabled and are dropped when not, so
 * that they do not loop back to the runtime once the log channel is attached.
 */
class PipelineLogger {
    var enabled = true

    fun info(message: String) {
        if (enabled) Logger.info(message)
    }

    fun debug(message: String) {
        if (enabled) Logger.debug(message)
    }

    fun warn(message: String) {
        if (enabled) Logger.warn(message)
    }

    fun error(message: String, source: String?, throwable: Throwable?) {
        if (enabled) Logger.error(message, source, throwable)
    }
}
