/*
 * Drives BelneTia.invokeMethod with method names and untyped argument maps, as a bridged host
 * would send them. It checks that each name reaches its call, that unknown names and bad arguments
 * throw, and that the parse helpers for options, timestamps and properties read each field on its
 * own. Stored effects are read back through a separate SqliteStore; tearDown resets global state
 * and the log level so one test does not affect the next.
 */
package heap.bridge

import io.heap.core.Options
import io.heap.core.customEvents
import io.heap.core.eventually
import io.heap.core.resetHeap
import java.net.URI
import java.util.Date
import logging.LogLevel
import logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import storage.SqliteStore

@RunWith(RobolectricTestRunner::class)
class BelneTiaTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bridge = BelneTia(context)

    /**
     * Builds the argument map from pairs typed Any? to Any?, the form invokeMethod takes.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        bridge.invokeMethod(method, mapOf<Any?, Any?>(*arguments))

    @After
    fun tearDown() {
        resetHeap()
        Logger.setLevel(LogLevel.INFO)
    }

    @Test
    fun eachMethodNameReachesItsCall() {
        // startRecording returns null; its options arrive as a nested map.
        assertNull(call("startRecording", "environmentId" to "env", "options" to mapOf("startSessionImmediately" to true)))
        // The log level is set and read back as lowercase text.
        call("heapLogger_setLogLevel", "logLevel" to "debug")
        assertEquals("debug", call("heapLogger_logLevel"))
        call("heapLogger_log", "logLevel" to "warn", "message" to "hello", "source" to "host")
        // A log call with a source prints the message with the source in brackets before it.
        assertTrue(ShadowLog.getLogs().any { it.msg == "[host] hello" })

        call("identify", "identity" to "alice")
        assertEquals("alice", call("identity"))
        val user = call("userId")
        assertNotNull(user)
        // Both session ID calls give a value once a session has started.
        assertNotNull(call("sessionId"))
        assertNotNull(call("fetchSessionId"))

        // Event properties become a=1 and b=2; after removing a, the tapped event carries only b,
        // held as the string 2.
        call("addEventProperties", "properties" to mapOf("a" to "1", "b" to 2))
        call("removeEventProperty", "name" to "a")
        // A timestamp of 1500.7 ms since the epoch gives an event time whose seconds field is 1.
        call("track", "event" to "tapped", "properties" to mapOf("x" to "y"), "javascriptEpochTimestamp" to 1500.7)
        call("clearEventProperties")
        call("track", "event" to "after clear")
        call("addUserProperties", "properties" to mapOf("team" to "blue"))
        val store = SqliteStore(context)
        // The store is polled until both events and the pending user properties appear, since they
        // are not written before the calls return.
        eventually { store.customEvents().size == 2 && store.getPendingData().any { it.pendingProperties.isNotEmpty() } }
        val (tapped, afterClear) = store.customEvents()
        assertEquals(mapOf("b" to "2"), tapped.propertiesMap.mapValues { it.value.string })
        assertEquals(1L, tapped.time.seconds)
        assertTrue(afterClear.propertiesMap.isEmpty())
        // Exactly one pending entry holds user properties, and it holds only the team value.
        assertEquals(mapOf("team" to "blue"), store.getPendingData().single { it.pendingProperties.isNotEmpty() }.pendingProperties)
        store.close()

        // Resetting clears the identity and changes the user ID.
        call("resetIdentity")
        assertNull(call("identity"))
        assertNotEquals(user, call("userId"))
        call("stopRecording")
        // After stopRecording no user ID is given.
        assertNull(call("userId"))
    }

    @Test
    fun unknownMethodNamesAreRejected() {
        assertThrows(UnknownMethodException::class.java) { call("nope") }
        // Names must match exactly, so a capitalised name is unknown.
        assertThrows(UnknownMethodException::class.java) { call("Track") }
    }

    @Test
    fun missingEmptyOrMistypedStringsAndLogLevelsAreRejected() {
        // A missing identity and an empty one are both rejected.
        assertThrows(BridgeException::class.java) { call("identify") }
        assertThrows(BridgeException::class.java) { call("identify", "identity" to "") }
        assertThrows(BridgeException::class.java) { call("startRecording", "environmentId" to 5) }
        // The log level must be given in lowercase; uppercase is rejected.
        assertThrows(BridgeException::class.java) { call("heapLogger_setLogLevel", "logLevel" to "ERROR") }
        assertThrows(BridgeException::class.java) {
            // A source that is not a string is rejected.
            call("heapLogger_log", "logLevel" to "info", "message" to "hi", "source" to 1)
        }
        // The level none is accepted and needs no source.
        assertNull(call("heapLogger_log", "logLevel" to "none", "message" to "hi"))
    }

    @Test
    fun optionsFallBackPerFieldAndANonMapFails() {
        // With no options entry the defaults are used.
        assertEquals(Options(), parseOptions(emptyMap<String, Any>()))
        // Each field is read on its own, so the string given for captureAdvertiserId does not stop
        // the URL, the integer interval 30 (read as 30.0) and startSessionImmediately from being
        // taken.
        assertEquals(
            Options(URI("http://localhost:8080/"), 30.0, false, false, true),
            parseOptions(mapOf("options" to mapOf(
                "baseUrl" to "http://localhost:8080/", "uploadInterval" to 30,
                "captureAdvertiserId" to "yes", "startSessionImmediately" to true
            )))
        )
        // A URL that does not parse and a Long interval both fall back, giving the defaults,
        // unlike the Int interval above.
        assertEquals(
            Options(),
            parseOptions(mapOf("options" to mapOf("baseUrl" to "not a uri", "uploadInterval" to 30L)))
        )
        // An options value that is not a map is an error, not a fallback.
        assertThrows(BridgeException::class.java) { parseOptions(mapOf("options" to "fast")) }
    }

    @Test
    fun timestampsAreMillisecondsOfAnyNumberType() {
        // A Long, a Double and an Int all give 1500 ms; the fraction of 1500.7 is dropped.
        for (value in listOf<Any>(1500L, 1500.7, 1500)) {
            assertEquals(Date(1500L), parseTimestamp(mapOf("javascriptEpochTimestamp" to value), "track"))
        }
        // A numeric string is not read as a number.
        assertThrows(BridgeException::class.java) { parseTimestamp(mapOf("javascriptEpochTimestamp" to "1500"), "track") }
    }

    @Test
    fun propertiesNeedStringKeysAndValues() {
        // With no properties entry the result is an empty map.
        assertEquals(emptyMap<String, Any>(), parseProperties(emptyMap<String, Any>(), "properties", "bad"))
        // A non-string key and a null value are both rejected.
        assertThrows(BridgeException::class.java) { parseProperties(mapOf("properties" to mapOf(1 to "a")), "properties", "bad") }
        assertThrows(BridgeException::class.java) { parseProperties(mapOf("properties" to mapOf("a" to null)), "properties", "bad") }
        // A sourceLibrary map with only a name is rejected.
        assertThrows(BridgeException::class.java) { parseSourceLibrary(mapOf("sourceLibrary" to mapOf("name" to "lib")), "track") }
    }
}
