/*
 * Checks MultiRole in Sentry roles: a gated diagnostic logger, debug-meta and properties loading,
 * thread snapshots, envelope and request construction with their required-argument messages, and
 * the shared SDK package set. logged swaps System.out for a buffer around one log call and reports
 * whether the formatted text appeared. The finally block restores the stream even when the call
 * throws.
 */
package io.sentry

import io.sentry.protocol.SdkVersion
import io.sentry.protocol.SentryId
import io.sentry.protocol.SentryPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SentryTest {
    private fun logged(options: SentryOptions, delegate: ILogger?, level: SentryLevel?): Boolean {
        val out = ByteArrayOutputStream()
        val previous = System.out
        System.setOut(PrintStream(out, true))
        try {
            // The format argument is applied, so the check looks for "value 1".
            MultiRole(options, delegate, 0, true).log(level, "value %s", 1)
        } finally {
            System.setOut(previous)
        }
        return out.toString().contains("value 1")
    }

    @Test
    fun diagnosticLogger() {
        // Text appears only with debug on, a delegate present and a level that passes the
        // threshold. ERROR passes WARNING; INFO and a null level do not.
        val debug = SentryOptions().apply { isDebug = true; diagnosticLevel = SentryLevel.WARNING }
        assertTrue(logged(debug, SystemOutLogger(), SentryLevel.ERROR))
        assertFalse(logged(debug, SystemOutLogger(), SentryLevel.INFO))
        assertFalse(logged(debug, SystemOutLogger(), null))
        assertFalse(logged(SentryOptions().apply { diagnosticLevel = SentryLevel.WARNING }, SystemOutLogger(), SentryLevel.ERROR))
        assertFalse(logged(debug, null, SentryLevel.ERROR))
    }

    @Test
    fun debugMetaFromAssets() {
        // Reads the debug-meta properties bundled in the app's assets, where exactly one file is
        // expected.
        val properties = MultiRole(RuntimeEnvironment.getApplication(), SystemOutLogger()).loadDebugMeta()!!.single()
        assertEquals("00000000-0000-4000-8000-000000000001", properties.getProperty("io.sentry.ProguardUuids"))
    }

    @Test
    fun propertiesFile() {
        val file = File.createTempFile("sentry", ".properties")
        file.writeText("dsn=https://key@localhost/1\n")
        assertEquals("https://key@localhost/1", MultiRole(file.path, SystemOutLogger(), 0, true).loadPropertiesFile()!!.getProperty("dsn"))
        // A missing file gives null rather than an exception.
        assertNull(MultiRole(file.path + ".missing", SystemOutLogger(), 0, true).loadPropertiesFile())
    }

    @Test
    fun threadSnapshot() {
        val other = Thread()
        val ownFrames = arrayOf(StackTraceElement("io.sentry.Own", "run", null, 1))
        val threads = mutableMapOf(other to ownFrames)
        // The other thread has fake frames, and its id is in the mentioned list. The current
        // thread is added with its live stack marked as a snapshot. The listed thread has
        // isCurrent true but no stack trace.
        val snapshot = MultiRole(SentryStackTraceFactory(SentryOptions()), SentryOptions(), 0, true).collectThreads(threads, arrayListOf(other.id), false)!!
        val current = snapshot.single { it.id == Thread.currentThread().id }
        assertTrue(current.isCurrent!! && current.stacktrace!!.snapshot!!)
        // Frames are reversed: the first is the outermost caller, which is the last element of the
        // Java stack.
        assertEquals(Thread.currentThread().stackTrace.last().className,
                current.stacktrace!!.frames!!.first().module)
        val listed = snapshot.single { it.id == other.id }
        assertTrue(listed.isCurrent!!)
        assertNull(listed.stacktrace)
        // With attached stack traces off, no thread is marked current or gets a trace.
        val ignored = MultiRole(SentryStackTraceFactory(SentryOptions()), SentryOptions().apply { isAttachStacktrace = false }, 0, true).collectThreads(threads, null, true)!!
        assertTrue(ignored.none { it.isCurrent!! || it.stacktrace != null })
        // An empty thread map gives null, not an empty list.
        assertNull(MultiRole(SentryStackTraceFactory(SentryOptions()), SentryOptions(), 0, true).collectThreads(mutableMapOf(), null, false))
    }

    @Test
    fun envelope() {
        val item = SentryEnvelopeItem(SentryEnvelopeItemHeader(SentryItemType.Event, 0, null, null, null, null, null), ByteArray(0))
        val id = SentryId()
        // Builds the header from the id and SDK version, and wraps the single item in a list.
        val envelope = MultiRole(id, SdkVersion("sdk", "1.0"), item)
        assertSame(id, (envelope.primary as SentryEnvelopeHeader).eventId)
        assertEquals(listOf(item), envelope.secondary)
        val header = SentryEnvelopeHeader(id, null, null)
        assertEquals("SentryEnvelopeHeader is required.",
                assertThrows(IllegalArgumentException::class.java) { MultiRole(null as SentryEnvelopeHeader?, listOf(item)) }.message)
        assertEquals("SentryEnvelope items are required.",
                assertThrows(IllegalArgumentException::class.java) { MultiRole(header, null as Collection<*>?) }.message)
    }

    @Test
    fun requestUrl() {
        val headers = hashMapOf("User-Agent" to "app")
        // The string is parsed into a URL and the headers are kept by identity. A null url and an
        // unparseable scheme fail with different messages.
        val request = MultiRole("https://localhost/api/1/envelope/", headers)
        assertEquals(URL("https://localhost/api/1/envelope/"), request.primary)
        assertSame(headers, request.secondary)
        assertEquals("url is required",
                assertThrows(IllegalArgumentException::class.java) { MultiRole(null as String?, headers) }.message)
        assertEquals("Failed to compose the Sentry's server URL.",
                assertThrows(IllegalArgumentException::class.java) { MultiRole("unknown://localhost", headers) }.message)
    }

    @Test
    fun sdkPackagesKeepOneOfEach() {
        // getInstance returns shared state, so both adds reach the same set, which keeps one equal
        // package.
        MultiRole.getInstance().addPackage("maven:app", "1.0")
        MultiRole.getInstance().addPackage("maven:app", "1.0")
        assertEquals(1, (MultiRole.getInstance().secondary as Set<*>).count { it == SentryPackage("maven:app", "1.0") })
    }
}
