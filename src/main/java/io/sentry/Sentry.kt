package io.sentry

import android.util.Log
import io.sentry.protocol.r_2
import io.sentry.protocol.t_2

interface ILogger {
    fun log(level: n1_2?, message: String?, vararg args: Any?)

    fun log(level: n1_2?, throwable: Throwable?, message: String?, vararg args: Any?)

    fun log(level: n1_2?, message: String?, throwable: Throwable?)

    fun isEnabled(level: n1_2?): Boolean
}

/** Log levels; isEnabled compares their ordinals. */
enum class n1_2 { DEBUG, INFO, WARNING, ERROR, FATAL }

/** Options read by the diagnostic logger and the thread snapshot. */
class D1_2(
        @JvmField var debug: Boolean = false,
        @JvmField var diagnosticLevel: n1_2 = n1_2.DEBUG,
        @JvmField var attachStacktrace: Boolean = true,
) {
    fun getDiagnosticLevel(): n1_2 = diagnosticLevel

    fun isDebug(): Boolean = debug

    fun isAttachStacktrace(): Boolean = attachStacktrace
}

/** Stack-trace factory: frames oldest call first, without the SDK's own unless asked. */
class J1_2 {
    fun a(frames: Array<StackTraceElement>, includeOwnFrames: Boolean): List<*>? =
            frames.reversed().filter { includeOwnFrames || !it.className.startsWith("io.sentry.") }
}

/** The program's plain logger, writing to android.util.Log. */
class v0_2 : ILogger {
    override fun log(level: n1_2?, message: String?, vararg args: Any?) = l(level, null, message, *args)

    override fun log(level: n1_2?, throwable: Throwable?, message: String?, vararg args: Any?) =
            l(level, throwable, message, *args)

    override fun log(level: n1_2?, message: String?, throwable: Throwable?) = l(level, throwable, message)

    override fun isEnabled(level: n1_2?): Boolean = level != null

    fun l(level: n1_2?, throwable: Throwable?, message: String?, vararg args: Any?) {
        val text = String.format(message ?: "", *args)
        val trace = if (throwable != null) "\n" + Log.getStackTraceString(throwable) else ""
        Log.println(Log.DEBUG + (level ?: n1_2.DEBUG).ordinal, "Sentry", text + trace)
    }
}

/** Envelope header. */
class b1_2(val id: t_2?, val sdkVersion: r_2?, val third: Any?)

/** Envelope item. */
class g1_2
