/*
 * Tests HeapApiImpl wired to one SqliteStore for all four storage roles, a local CaptureServer and
 * a DispatchQueue that the test shares with it. API work lands on that queue, so drain enqueues a
 * latch and waits for it, and every task queued before it has run before the store is read.
 * Uploads stay off unless a test passes PeriodicUploadCoordinator. Sources and bridges are
 * Participant objects whose callbacks appear in log as name:event entries. tearDown stops
 * recording, drains, and only then stops the server and closes the store.
 */
package impl

import android.app.Activity
import belnetia.HeapOpQueue
import belnetia.HeapOpQueue.OperationKind
import capture.CaptureServer
import contextinfo.ContextInfoProvider
import device.context.ContextInfoBuilder
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import io.heap.core.common.proto.UserPropertiesProtos.UserProperties
import io.heap.core.pendingMessages
import java.net.URI
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import lifecycle.LifecycleCallbacks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.DataStore
import storage.PeriodicUploadCoordinator
import storage.SqliteStore
import storage.UploadCoordinator
import storage.Uploader
import track.EventContext
import track.PageviewContext
import upload.DataUploader
import util.DispatchQueue

@RunWith(RobolectricTestRunner::class)
class HeapApiImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = SqliteStore(context)
    private val server = CaptureServer()
    private val queue = DispatchQueue()
    private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * A coordinator whose start does nothing, so no uploads run and messages stay in the store for
     * the tests to read.
     */
    private val noUploads = UploadCoordinator.Provider {
        object : UploadCoordinator {
            override fun start(environmentId: String, uploader: storage.Uploader, dataStore: storage.DataStore,
                               sessionManager: app.session.SessionManager) {}
        }
    }
    /**
     * Kept so tearDown can stop whichever API the test built.
     */
    private var api: HeapApiImpl? = null

    /**
     * The same store backs all four store providers.
     */
    private fun api(coordinator: UploadCoordinator.Provider = noUploads, uploaders: Uploader.Factory = DataUploader.Factory()) = HeapApiImpl(
        { store }, { store }, { store }, { store }, ContextInfoBuilder.Factory(context), uploaders,
        coordinator, queue
    ).also { api = it }

    @After
    fun tearDown() {
        api?.stopRecording()
        drain()
        server.stop()
        store.close()
    }

    /**
     * The latch task runs only after everything queued before it, and the 10 s limit fails the
     * test if the queue stays blocked.
     */
    private fun drain() {
        val done = CountDownLatch(1)
        queue.enqueue { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    private fun storedMessages() = store.pendingMessages()

    /**
     * Names of custom events only, skipping session starts and version changes.
     */
    private val List<Message>.customNames get() = filter { it.event.hasCustom() }.map { it.event.custom.name }

    @Test
    fun recordedEventsReachTheCaptureServer() {
        // With the periodic coordinator and a 0.1 upload interval, batches go to the capture
        // server.
        val api = api(UploadCoordinator.Provider { PeriodicUploadCoordinator() })
        api.setEnvironment("env", Options(baseUrl = server.baseUrl, uploadInterval = 0.1), Date())
        api.addEventProperties(mapOf("plan" to "pro"))
        api.setUserProperties(mapOf("team" to "blue"))
        val library = LibraryInfo.newBuilder().setName("bridge-lib").build()
        api.trackEvent("first", mapOf("count" to 1), Date(), EventContext(library, null), null)
        api.trackEvent("second", emptyMap(), Date(), null, null)

        val deadline = System.currentTimeMillis() + 10_000
        fun received() = server.accepted.toList().filter { it.first.endsWith("/track") }
            .flatMap { (it.second as MessageBatch).messagesList }
        fun userProperties() = server.accepted.toList().mapNotNull { it.second as? UserProperties }
            .flatMap { it.propertiesMap.entries }.associate { it.key to it.value.string }
        // Polls for up to 10 000 ms until four track messages and some user properties have
        // arrived.
        while ((received().size < 4 || userProperties().isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }

        val received = received()
        // The server sees the session start first, then the app version change, then the two
        // custom events in order.
        assertTrue(received[0].hasSession())
        assertTrue(received[1].event.hasVersionChange())
        assertEquals(listOf("first", "second"), received.customNames)
        val first = received[2]
        // The Int count arrives as the string 1.
        assertEquals("1", first.event.custom.propertiesMap.getValue("count").string)
        // The event property added before tracking is carried on the first event's message.
        assertEquals("pro", first.propertiesMap.getValue("plan").string)
        assertEquals("bridge-lib", first.sourceLibrary.name)
        // The second event had no EventContext, so it carries no source library.
        assertFalse(received[3].hasSourceLibrary())
        assertEquals(mapOf("team" to "blue"), userProperties())
    }

    /**
     * A stop and restart while the first upload pass is blocked must not begin a second pass until
     * the first returns: the second pass's latch stays closed for 500 ms, opens once the first is
     * released, and the passes read begin, end, begin.
     */
    @Test
    fun aNewStartBeginsItsFirstPassOnlyAfterTheWaitingPassReturns() {
        val passes: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val firstBegan = CountDownLatch(1)
        val secondBegan = CountDownLatch(1)
        val release = CountDownLatch(1)
        val uploader = object : Uploader {
            override fun upload(dataStore: DataStore, environmentState: EnvironmentState): Boolean {
                passes.add("begin")
                // Only the first call blocks, until release; later calls signal secondBegan at
                // once.
                if (firstBegan.count > 0) {
                    firstBegan.countDown()
                    release.await(10, TimeUnit.SECONDS)
                } else {
                    secondBegan.countDown()
                }
                passes.add("end")
                return true
            }
        }
        val api = api(UploadCoordinator.Provider { PeriodicUploadCoordinator() }, object : Uploader.Factory {
            override fun build(infoBuilder: ContextInfoProvider, baseUri: URI) = uploader
        })
        api.setEnvironment("env", Options(), Date())
        assertTrue(firstBegan.await(10, TimeUnit.SECONDS))
        api.stopRecording()
        // Restarting with the first pass still blocked.
        api.setEnvironment("env", Options(), Date())

        assertFalse(secondBegan.await(500, TimeUnit.MILLISECONDS))
        release.countDown()
        assertTrue(secondBegan.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("begin", "end", "begin"), passes.take(3))
    }

    /**
     * Two property sets are held behind a blocked queue task while the identity is reset; each
     * must still be stored under the user ID current when it was called, not when it ran.
     */
    @Test
    fun userPropertiesAreStoredUnderTheUserOfTheCall() {
        val api = api()
        api.setEnvironment("env", Options(), Date())
        api.identify("alice", Date())
        val identified = api.userId
        val release = CountDownLatch(1)
        // Blocks the queue so both property writes run only after the reset and the stop.
        queue.enqueue { release.await(10, TimeUnit.SECONDS) }
        api.setUserProperties(mapOf("team" to "blue"))
        api.resetIdentity(Date())
        val anonymous = api.userId
        api.setUserProperties(mapOf("plan" to "pro"))
        api.stopRecording()
        release.countDown()
        drain()

        // Reads each user_properties row directly as name, environment ID and user ID.
        val rows = store.readableDatabase.rawQuery("SELECT name, env_id, user_id FROM user_properties", null).use {
            generateSequence { if (it.moveToNext()) listOf(it.getString(0), it.getString(1), it.getString(2)) else null }.toList()
        }
        assertNotEquals(identified, anonymous)
        assertEquals(setOf(listOf("team", "env", identified), listOf("plan", "env", anonymous)), rows.toSet())
    }

    @Test
    fun sourcesAndBridgesFollowRecordingThroughTheOperationQueue() {
        // Registering the lifecycle callbacks lets activity changes reach the sources and bridges.
        context.registerActivityLifecycleCallbacks(LifecycleCallbacks)
        // setup takes the activity to resumed before any source is added.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val api = api()
        api.setEnvironment("env", Options(startSessionImmediately = true), Date())
        val bridge = Participant("bridge", log)
        val operations = HeapOpQueue()
        // A pending ADD of a default source with a timestamp of 0 ms; it and the bridge below only
        // take effect on applyTo.
        operations.pendingOps.add(Pair(OperationKind.ADD, HeapOpQueue.TempSource().apply {
            source = Participant("web", log); isDefault = true; timestamp = Date(0)
        }))
        operations.pendingOps.add(Pair(OperationKind.ADD, HeapOpQueue.TempRuntimeBridge().apply {
            this.bridge = bridge; timestamp = Date(0)
        }))
        operations.applyTo(api)
        // Each added participant gets start, session and activity in order, the source before the
        // bridge.
        assertEquals(listOf("web:start", "web:session", "web:activity", "bridge:start", "bridge:session", "bridge:activity"), log)

        log.clear()
        // Stopping then resuming the activity gives background, then foreground, then a new
        // activity callback, each reaching the source before the bridge.
        activity.pause().stop()
        activity.start().resume()
        assertEquals(
            listOf("web:background", "bridge:background", "web:foreground", "bridge:foreground", "web:activity", "bridge:activity"),
            log
        )

        log.clear()
        // The source is removed by its name, the bridge by the object itself.
        operations.pendingOps.add(Pair(OperationKind.REMOVE, "web"))
        operations.pendingOps.add(Pair(OperationKind.REMOVE, bridge))
        operations.applyTo(api)
        assertEquals(listOf("web:stop", "bridge:stop"), log)
        activity.pause().stop().destroy()
    }

    @Test
    fun stopRecordingStopsSourcesAndLaterEventsAreNotStored() {
        val api = api()
        api.setEnvironment("env", Options(), Date())
        api.addSource(Participant("web", log), false, Date())
        api.trackEvent("before", emptyMap(), Date(), null, null)
        api.stopRecording()
        api.trackEvent("after", emptyMap(), Date(), null, null)
        drain()

        assertTrue(log.contains("web:stop"))
        // Stopping recording stops the source, and the event tracked afterwards is not stored.
        assertEquals(listOf("before"), storedMessages().customNames)
    }

    @Test
    fun getSessionIdIsNullAfterExpiryWhileFetchSessionIdStartsOne() {
        val api = api()
        val start = Date()
        api.setEnvironment("env", Options(startSessionImmediately = true), start)
        val first = api.getSessionId(start)
        // 6 × 60 000 = 360 000 ms after the start, past the 300 000 ms the session lasts.
        val later = Date(start.time + 6 * 60_000L)

        // getSessionId does not start a session, so an expired one gives null.
        assertNull(api.getSessionId(later))
        // fetchSessionId starts a new session, which getSessionId then returns.
        val fetched = api.fetchSessionId(later)
        assertNotEquals(first, fetched)
        assertEquals(fetched, api.getSessionId(later))
    }

    /**
     * An event's pageview comes from its PageviewContext when given, else from the source named in
     * its EventContext, else from the unattributed pageview.
     */
    @Test
    fun eventPageviewComesFromContextThenSourceThenUnattributed() {
        val api = api()
        api.setEnvironment("env", Options(startSessionImmediately = true), Date())
        api.addSource(Participant("web", log, PageviewInfo.newBuilder().setId("source-pv").build()), false, Date())

        val contextPageview = PageviewContext(PageviewInfo.newBuilder().setId("context-pv").build())
        api.trackEvent("a", emptyMap(), Date(), null, contextPageview)
        api.trackEvent("b", emptyMap(), Date(), EventContext(null, "web"), null)
        api.trackEvent("c", emptyMap(), Date(), null, null)
        drain()

        val messages = storedMessages()
        // The session start message carries the unattributed pageview ID that the third event
        // reuses.
        val unattributed = messages.first { it.hasSession() }.pageviewInfo.id
        assertTrue(unattributed.isNotEmpty())
        assertEquals(listOf("context-pv", "source-pv", unattributed),
            messages.filter { it.event.hasCustom() }.map { it.pageviewInfo.id })
    }

    @Test
    fun badEventNamesAndCallsWithoutEnvironmentStoreNothing() {
        val api = api()
        // Called before setEnvironment, so neither this event nor these user properties are
        // stored.
        api.trackEvent("early", emptyMap(), Date(), null, null)
        api.setUserProperties(mapOf("plan" to "pro"))
        api.setEnvironment("env", Options(startSessionImmediately = true), Date())
        api.trackEvent("", emptyMap(), Date(), null, null)
        // An empty name and a 1025-character name are dropped, while 1024 characters are kept.
        api.trackEvent("x".repeat(1025), emptyMap(), Date(), null, null)
        api.trackEvent("y".repeat(1024), emptyMap(), Date(), null, null)
        drain()

        assertEquals(listOf("y".repeat(1024)), storedMessages().customNames)
        // No pending user properties, since they were set before the environment.
        assertTrue(store.getPendingData().all { it.pendingProperties.isEmpty() })
    }

    @Test
    fun equalSourceReAddedAndUnknownNameRemovedChangeNothing() {
        val api = api()
        api.setEnvironment("env", Options(startSessionImmediately = true), Date())
        val source = Participant("web", log)

        api.addSource(source, true, Date())
        // Adding an equal source a second time does not start it again.
        api.addSource(source, true, Date())
        // Removing an unknown name stops nothing.
        api.removeSource("unknown")

        assertEquals(listOf("web:start"), log.filter { it.endsWith(":start") || it.endsWith(":stop") })
    }
}
