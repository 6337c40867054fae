/*
 * Exercises the Heap facade end to end under Robolectric. Sources and bridges registered before
 * startRecording wait for it, callbacks run in order during start and removal, and tracked events
 * land in SqliteStore. JsSettings hear the environment and each identity change. resetHeap after
 * each test keeps the facade's static engine from leaking into the next test.
 */
package io.heap.core

import impl.Participant
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.lang.ref.Reference
import java.util.Collections
import library.SourceLibrary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.JsSettings
import storage.SqliteStore

@RunWith(RobolectricTestRunner::class)
class HeapTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetHeap()

    @Test
    fun facadeQueuesSourcesAndBridgesUntilStartThenRecords() {
        val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val bridge = Participant("bridge", log)
        Heap.addSource(Participant("web", log), true)
        // Tracked before startRecording, so it is not kept: the store later holds exactly one
        // custom event.
        Heap.track("ignored")
        assertNull(Heap.getUserId())
        assertTrue(log.isEmpty())

        Thread.sleep(5) // the session starts after the source was added, as onSessionStart requires
        Heap.startRecording(context, "env", Options(startSessionImmediately = true))
        // Both callbacks have already run when startRecording returns: the queued source is
        // started, then told of the immediate session.
        assertEquals(listOf("web:start", "web:session"), log)
        Heap.addRuntimeBridge(bridge)
        Heap.track("signed up", mapOf("plan" to "pro"), sourceLibrary = SourceLibrary("host-sdk", "1.0", "web", mapOf("k" to 1)))
        Heap.removeSource("web")
        Heap.removeRuntimeBridge(bridge)
        // The bridge added mid-recording is started at once, removal stops each participant, and
        // the bridge never logs a session.
        assertEquals(listOf("web:start", "web:session", "bridge:start", "web:stop", "bridge:stop"), log)

        val store = SqliteStore(context)
        eventually { store.customEvents().isNotEmpty() }
        val event = store.customEvents().single()
        assertEquals("signed up", event.event.custom.name)
        assertEquals("pro", event.event.custom.propertiesMap.getValue("plan").string)
        assertEquals("host-sdk", event.sourceLibrary.name)
        // The integer 1 from the source library's properties comes back as the string "1".
        assertEquals("1", event.sourceLibrary.propertiesMap.getValue("k").string)
        store.close()
    }

    @Test
    fun jsSettingsHandedToTheFacadeAreToldTheEnvironmentAndEachChange() {
        val told: MutableList<EnvironmentState> = Collections.synchronizedList(mutableListOf())
        val recorder = JsSettings { environment, _ -> told.add(environment) }
        Heap.startRecording(context, "env")
        Heap.setJsSettings(recorder)
        // setJsSettings tells the new settings the current environment at once, before any change.
        assertEquals("env", told.first().envId)
        assertEquals(Heap.getUserId(), told.first().userId)

        Heap.identify("jane")
        // Identity changes reach the settings asynchronously, hence eventually; the user id
        // reported must still match getUserId.
        eventually { told.last().identity == "jane" }
        assertEquals(Heap.getUserId(), told.last().userId)
        Reference.reachabilityFence(recorder) // the library holds it weakly
    }
}
