// Stand-in for the analytics core's logging, which cannot be had here. Only what the bridge calls.
package logging

import android.util.Log

enum class LogLevel { NONE, ERROR, WARN, INFO, DEBUG, TRACE }

/**
 * Receives every message that passes Logger.level.
 */
interface LogListener {
    fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?)
}

/**
 * The core's log. A message reaches listener when it is as severe as level or more; NONE passes
 * none.
 */
object Logger {
    var level: LogLevel = LogLevel.INFO

    /**
     * At first writes to android.util.Log, under the source as tag.
     */
    var listener: LogListener =
        object : LogListener {
            override fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
                val priority =
                    when (logLevel) {
                        LogLevel.ERROR -> Log.ERROR
                        LogLevel.WARN -> Log.WARN
                        LogLevel.INFO -> Log.INFO
                        LogLevel.DEBUG -> Log.DEBUG
                        else -> Log.VERBOSE
                    }
                Log.println(priority, source ?: "core", if (throwable != null) "$message\n${Log.getStackTraceString(throwable)}" else message)
            }
        }

    fun error(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.ERROR, message, source, throwable)

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.WARN, message, source, throwable)

    fun info(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.INFO, message, source, throwable)

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.DEBUG, message, source, throwable)

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) = log(LogLevel.TRACE, message, source, throwable)

    private fun log(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        if (level != LogLevel.NONE && logLevel <= level) {
            listener.log(logLevel, message, source, throwable)
        }
    }
}
