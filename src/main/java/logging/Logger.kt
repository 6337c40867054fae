/*
 * Sends every level method through write, which drops the message when isLogged says so and
 * otherwise calls the android.util.Log method for that level with the one tag. The level is shared
 * process-wide and volatile, so setLevel takes effect on all threads.
 */
package logging

import android.util.Log

/**
 * Writes to android.util.Log, dropping messages below the current level.
 */
object Logger {
    private const val TAG = "io.heap.core"

    /**
     * Defaults to INFO, so debug and trace messages are dropped until setLevel raises it.
     */
    @Volatile
    private var level = LogLevel.INFO

    @JvmStatic
    fun getLevel(): LogLevel = level

    @JvmStatic
    fun setLevel(level: LogLevel) {
        this.level = level
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String, source: String? = null, cause: Throwable? = null) =
        write(LogLevel.ERROR, message, source, cause)

    @JvmStatic
    @JvmOverloads
    fun warn(message: String, source: String? = null, cause: Throwable? = null) =
        write(LogLevel.WARN, message, source, cause)

    @JvmStatic
    @JvmOverloads
    fun info(message: String, source: String? = null, cause: Throwable? = null) =
        write(LogLevel.INFO, message, source, cause)

    @JvmStatic
    @JvmOverloads
    fun debug(message: String, source: String? = null, cause: Throwable? = null) =
        write(LogLevel.DEBUG, message, source, cause)

    // The message is built only when debug messages are logged.
    fun debug(message: () -> String) {
        if (isLogged(LogLevel.DEBUG)) write(LogLevel.DEBUG, message(), null, null)
    }

    @JvmStatic
    @JvmOverloads
    fun trace(message: String, source: String? = null, cause: Throwable? = null) =
        write(LogLevel.TRACE, message, source, cause)

    /**
     * Logs at ERROR with no source.
     */
    fun e(message: String, throwable: Throwable? = null) = error(message, cause = throwable)

    fun log(message: String) = info(message)

    /**
     * At INFO, WARN comes earlier and is written while DEBUG comes later and is dropped; at NONE
     * nothing is written.
     */
    private fun isLogged(messageLevel: LogLevel) = level != LogLevel.NONE && messageLevel <= level

    private fun write(messageLevel: LogLevel, message: String, source: String?, cause: Throwable?) {
        if (!isLogged(messageLevel)) return
        // Source "upload" with message "done" gives "[upload] done".
        val text = if (source == null) message else "[$source] $message"
        when (messageLevel) {
            LogLevel.ERROR -> Log.e(TAG, text, cause)
            LogLevel.WARN -> Log.w(TAG, text, cause)
            LogLevel.INFO -> Log.i(TAG, text, cause)
            LogLevel.DEBUG -> Log.d(TAG, text, cause)
            else -> Log.v(TAG, text, cause)
        }
    }
}
