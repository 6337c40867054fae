/*
 * Runs DataUploader against CaptureServer on the loopback address and checks what reaches it and
 * what stays pending in SqliteStore. It covers a full pass for two users with identity, properties
 * and batched messages, a refused current session, and a server that answers 500 to everything.
 */
package upload

import capture.CaptureServer
import com.sun.net.httpserver.HttpServer
import device.context.ContextInfoBuilder
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.TrackProtos.SessionInfo
import io.heap.core.common.proto.UserPropertiesProtos.UserProperties
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SqliteStore

@RunWith(RobolectricTestRunner::class)
class DataUploaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One store per test instance, closed in tearDown; the environment below makes s1 the active
     * session of user.
     */
    private val store = SqliteStore(context)
    private val server = CaptureServer()
    private val now = Date()
    private val environment = EnvironmentState.newBuilder().setEnvId("env").setUserId("user")
        .setActiveSession(SessionInfo.newBuilder().setId("s1")).build()

    @After
    fun tearDown() {
        server.stop()
        store.close()
    }

    /**
     * Creates the user and session if absent and queues the messages. An empty messageUserId makes
     * CaptureServer refuse their batch with 400.
     */
    private fun record(userId: String, sessionId: String, messages: Int, messageUserId: String = userId) {
        store.createNewUserIfNeeded("env", userId, null, now)
        store.createSessionIfNeeded(environment, userId, sessionId, now, environment.activeSession)
        repeat(messages) {
            val message = Message.newBuilder().setEnvId("env").setUserId(messageUserId).build()
            store.insertPendingMessage("env", userId, sessionId, now, message)
        }
    }

    private fun upload(baseUrl: URI) =
        DataUploader.Factory().build(ContextInfoBuilder(context), baseUrl).upload(store, environment)

    @Test
    fun uploadsUserIdentityPropertiesAndMessagesInBatches() {
        // The 250 messages in s1 are expected to go out as batches of 100, 100 and 50.
        record("user", "s1", 250)
        store.setIdentity("env", "user", "alice@example.com")
        store.insertOrUpdateUserProperty("env", "user", "plan", "pro")
        store.insertOrUpdateUserProperty("env", "user", "team", "blue")
        // A second user with one message, not the environment's user, uploaded after the current
        // one.
        record("previous", "old-session", 1)

        assertTrue(upload(server.baseUrl))

        val paths = server.accepted.map { it.first.substringAfterLast('/') }
        // For each user, an initial add_user_properties comes first. For user, identify and its
        // own properties follow, then its track batches. The previous user follows with its
        // initial properties and single batch.
        assertEquals(
            listOf("add_user_properties", "identify", "add_user_properties", "track", "track", "track",
                "add_user_properties", "track"),
            paths
        )
        val batches = server.accepted.filter { it.first.endsWith("track") }.map { it.second as MessageBatch }
        assertEquals(listOf(100, 100, 50, 1), batches.map { it.messagesCount })
        // Index 2 holds the user's own properties, both sent in one request.
        assertEquals(mapOf("plan" to "pro", "team" to "blue"),
            (server.accepted[2].second as UserProperties).propertiesMap.mapValues { it.value.string })

        // Only the environment's user stays in the pending data, with every flag, property and
        // message cleared, while previous is gone entirely.
        val pending = store.getPendingData().single()
        assertEquals("user", pending.userId)
        assertFalse(pending.isInitialUserPending || pending.isIdentityPending)
        assertTrue(pending.pendingProperties.isEmpty())
        assertTrue(store.getPendingMessages("env", "user", "s1", 100).isEmpty())
    }

    @Test
    fun rejectedCurrentSessionIsRememberedAndKept() {
        // All three messages carry an empty user id, so every track request is refused.
        record("user", "s1", 3, messageUserId = "")
        val uploader = DataUploader.Factory().build(ContextInfoBuilder(context), server.baseUrl) as DataUploader

        // A refused batch still counts as a finished pass: the uploader records s1 as
        // lastSessionId, and all three messages stay stored.
        assertTrue(uploader.upload(store, environment))

        assertEquals("s1", uploader.lastSessionId)
        assertEquals(3, store.getPendingMessages("env", "user", "s1", 100).size)
        assertTrue(server.accepted.none { it.first.endsWith("track") })
    }

    @Test
    fun serverErrorLeavesEverythingForTheNextPass() {
        record("user", "s1", 2)
        // Port 0 picks a free port, and every path is answered 500 with no body.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            assertFalse(upload(URI("http", null, failing.address.hostString, failing.address.port, "/", null, null)))
        } finally {
            failing.stop(0)
        }

        // Nothing was confirmed, so the initial-user flag and both messages stay pending.
        assertTrue(store.getPendingData().single().isInitialUserPending)
        assertEquals(2, store.getPendingMessages("env", "user", "s1", 100).size)
    }
}
