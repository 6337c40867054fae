/*
 * Drives SessionManager over a real SQLite store and checks the StateTransition each call returns:
 * its flags and the resulting environment state. Times are offsets from one fixed Date, so session
 * expiry can be checked exactly; a session ends 300 000 ms after the call that starts or extends
 * it. A second manager built over the same store sees what the first saved, which is how resuming
 * an environment is tested.
 */
package app.session

import device.context.ContextInfoBuilder
import io.heap.core.Options
import java.util.Date
import model.State
import model.StateTransition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SqliteStore

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = SqliteStore(context)
    private val infoBuilder = ContextInfoBuilder(context)
    private val t = Date(1_000_000L)

    @After
    fun closeStore() = store.close()

    private fun manager() = SessionManager(store, infoBuilder)
    private fun at(offsetMillis: Long) = Date(t.time + offsetMillis)
    /**
     * Shorthand for the environment state carried by a transition.
     */
    private val StateTransition.env get() = currentState.environment

    @Test
    fun walksThroughEnvironmentIdentityPropertiesAndEnd() {
        val manager = manager()
        val started = manager.setEnvironment("env-1", Options(startSessionImmediately = true), t)
        // A first start with startSessionImmediately sets every start flag at once.
        with(started.flags) { assertTrue(startedRecording && userCreated && sessionCreated && versionChanged) }
        val firstUser = started.env.userId
        assertTrue(firstUser.isNotEmpty())
        // Expiry is t plus 300 000 ms: 1 000 000 + 300 000 = 1 300 000.
        assertEquals(t.time + 300_000L, started.env.sessionExpirationDate)

        val identified = manager.setIdentity("alice", at(1_000))
        // Identifying an anonymous user sets identitySet but keeps the same user ID.
        assertTrue(identified.flags.identitySet)
        assertFalse(identified.flags.userCreated)
        assertEquals(firstUser, identified.env.userId)

        val switched = manager.setIdentity("bob", at(2_000))
        // A different identity while one is already set makes a new user and a new session.
        with(switched.flags) { assertTrue(userCreated && sessionCreated && identitySet) }
        assertNotEquals(firstUser, switched.env.userId)
        assertEquals("bob", switched.env.identity)

        manager.addEventProperties(mapOf("a" to "1", "b" to "2"))
        // From a and b, removing a leaves only b.
        assertEquals(mapOf("b" to "2"), manager.removeEventProperty("a").env.propertiesMap)
        assertTrue(manager.clearEventProperties().env.propertiesMap.isEmpty())

        val reset = manager.resetIdentity(at(3_000))
        with(reset.flags) { assertTrue(userCreated && sessionCreated) }
        assertFalse(reset.env.hasIdentity())
        // Resetting makes a new anonymous user and session; a second reset while already anonymous
        // creates no user.
        assertFalse(manager.resetIdentity(at(4_000)).flags.userCreated)

        // A fresh manager over the same store resumes the user saved for env-1 instead of creating
        // one.
        val resumed = manager().setEnvironment("env-1", Options(), at(5_000))
        assertEquals(reset.env.userId, resumed.env.userId)
        assertFalse(resumed.flags.userCreated)

        val ended = manager.endSession()
        assertTrue(ended.flags.stoppedRecording)
        // Ending the session stops recording and leaves the empty state.
        assertEquals(State.empty, ended.currentState)
    }

    @Test
    fun defaultOptionsApplyAPlaceholderSessionUntilStartNewSession() {
        val manager = manager()
        val started = manager.setEnvironment("env-1", Options(), t)
        assertTrue(started.flags.startedRecording && started.flags.userCreated)
        assertFalse(started.flags.sessionCreated)
        // With default options recording starts and a user is made, but no session is created and
        // expiry stays 0.
        assertEquals(0L, started.env.sessionExpirationDate)

        // With no live session, startNewSession creates one ending at t + 300 000 even without the
        // extend argument.
        val session = manager.startNewSession(false, t)
        assertTrue(session.flags.sessionCreated)
        assertEquals(t.time + 300_000L, session.env.sessionExpirationDate)
    }

    @Test
    fun liveSessionIsExtendedOnlyWhenAskedAndAnExpiredOneIsReplaced() {
        val manager = manager()
        val sessionId = manager.setEnvironment("env-1", Options(startSessionImmediately = true), t).env.activeSession.id

        // At t + 60 000 the session is still live, so without extending nothing changes and expiry
        // stays t + 300 000.
        val kept = manager.startNewSession(false, at(60_000))
        assertFalse(kept.flags.sessionCreated)
        assertEquals(t.time + 300_000L, kept.env.sessionExpirationDate)

        // Extending keeps the session ID and moves expiry to the call time plus 300 000: t + 60
        // 000 + 300 000 = t + 360 000.
        val extended = manager.startNewSession(true, at(60_000))
        assertEquals(sessionId, extended.env.activeSession.id)
        assertEquals(t.time + 360_000L, extended.env.sessionExpirationDate)

        // At t + 360 001 the extended session has just expired, so a new session with a new ID
        // replaces it.
        val replaced = manager.startNewSession(false, at(360_001))
        assertTrue(replaced.flags.sessionCreated)
        assertNotEquals(sessionId, replaced.env.activeSession.id)
    }

    @Test
    fun nothingChangesWithoutAnEnvironment() {
        val manager = manager()
        // An empty environment ID does not start recording.
        assertFalse(manager.setEnvironment("", Options(), t).flags.startedRecording)

        // Each call runs in turn on a manager with no environment; every one leaves the empty
        // state and sets no flag.
        for (transition in listOf(
            manager.setIdentity("alice", t),
            manager.resetIdentity(t),
            manager.startNewSession(true, t),
            manager.addEventProperties(mapOf("a" to "1"))
        )) {
            assertEquals(State.empty, transition.currentState)
            assertFalse(transition.flags.identitySet || transition.flags.userCreated || transition.flags.sessionCreated)
        }
    }

    @Test
    fun sameEnvironmentRestartsOnlyWhenOptionsDiffer() {
        val manager = manager()
        val user = manager.setEnvironment("env-1", Options(), t).env.userId

        // The same ID with equal options does not restart recording.
        assertFalse(manager.setEnvironment("env-1", Options(), at(1_000)).flags.startedRecording)

        // Changing only uploadInterval restarts recording but keeps the same user.
        val changed = manager.setEnvironment("env-1", Options(uploadInterval = 5.0), at(1_000))
        assertTrue(changed.flags.startedRecording)
        assertFalse(changed.flags.userCreated)
        assertEquals(user, changed.env.userId)
    }
}
