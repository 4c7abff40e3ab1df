package io.sentry

import io.sentry.protocol.r_2
import io.sentry.protocol.t_2
import io.sentry.protocol.u_2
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
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SentryTest {
    private fun logged(options: D1_2, delegate: ILogger?, level: n1_2?): Boolean {
        ShadowLog.clear()
        l1_2(options, delegate, 0, true).log(level, "value %s", 1)
        return ShadowLog.getLogsForTag("Sentry").any { it.msg == "value 1" }
    }

    @Test
    fun diagnosticLogger() {
        val debug = D1_2(debug = true, diagnosticLevel = n1_2.WARNING)
        assertTrue(logged(debug, v0_2(), n1_2.ERROR))
        assertFalse(logged(debug, v0_2(), n1_2.INFO))
        assertFalse(logged(debug, v0_2(), null))
        assertFalse(logged(D1_2(diagnosticLevel = n1_2.WARNING), v0_2(), n1_2.ERROR))
        assertFalse(logged(debug, null, n1_2.ERROR))
    }

    @Test
    fun debugMetaFromAssets() {
        val properties = l1_2(RuntimeEnvironment.getApplication(), v0_2()).loadDebugMetaProperties()!!.single()
        assertEquals("00000000-0000-4000-8000-000000000001", properties.getProperty("io.sentry.ProguardUuids"))
    }

    @Test
    fun propertiesFile() {
        val file = File.createTempFile("sentry", ".properties")
        file.writeText("dsn=https://key@localhost/1\n")
        assertEquals("https://key@localhost/1", l1_2(file.path, v0_2(), 0, true).loadPropertiesFile()!!.getProperty("dsn"))
        assertNull(l1_2(file.path + ".missing", v0_2(), 0, true).loadPropertiesFile())
    }

    @Test
    fun threadSnapshot() {
        val other = Thread()
        val ownFrames = arrayOf(StackTraceElement("io.sentry.Own", "run", null, 1))
        val threads = mutableMapOf(other to ownFrames)
        val snapshot = l1_2(J1_2(), D1_2(), 0, true).collectThreads(threads, arrayListOf(other.id), false)!!
        val current = snapshot.single { it.f == Thread.currentThread().id }
        assertTrue(current.j!! && current.n!!.h!!)
        assertEquals(Thread.currentThread().stackTrace.last().className,
                (current.n!!.frames!!.first() as StackTraceElement).className)
        val listed = snapshot.single { it.f == other.id }
        assertTrue(listed.j!!)
        assertNull(listed.n)
        val ignored = l1_2(J1_2(), D1_2(attachStacktrace = false), 0, true).collectThreads(threads, null, true)!!
        assertTrue(ignored.none { it.j!! || it.n != null })
        assertNull(l1_2(J1_2(), D1_2(), 0, true).collectThreads(mutableMapOf(), null, false))
    }

    @Test
    fun envelope() {
        val item = g1_2()
        val id = t_2()
        val envelope = l1_2(id, r_2("sdk", "1.0"), item)
        assertSame(id, (envelope.primary as b1_2).id)
        assertEquals(listOf(item), envelope.secondary)
        val header = b1_2(id, null, null)
        assertEquals("SentryEnvelopeHeader is required.",
                assertThrows(IllegalArgumentException::class.java) { l1_2(null as b1_2?, listOf(item)) }.message)
        assertEquals("SentryEnvelope items are required.",
                assertThrows(IllegalArgumentException::class.java) { l1_2(header, null as Collection<*>?) }.message)
    }

    @Test
    fun requestUrl() {
        val headers = hashMapOf("User-Agent" to "app")
        val request = l1_2("https://localhost/api/1/envelope/", headers)
        assertEquals(URL("https://localhost/api/1/envelope/"), request.primary)
        assertSame(headers, request.secondary)
        assertEquals("url is required",
                assertThrows(IllegalArgumentException::class.java) { l1_2(null as String?, headers) }.message)
        assertEquals("Failed to compose the Sentry's server URL.",
                assertThrows(IllegalArgumentException::class.java) { l1_2("unknown://localhost", headers) }.message)
    }

    @Test
    fun sdkPackagesKeepOneOfEach() {
        l1_2.getInstance().addTag("maven:app", "1.0")
        l1_2.getInstance().addTag("maven:app", "1.0")
        assertEquals(1, (l1_2.getInstance().secondary as Set<*>).count { it == u_2("maven:app", "1.0") })
    }
}
