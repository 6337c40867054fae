/*
 * Checks SqliteStore against the database under Robolectric. A saved environment must survive
 * closing and reopening, and pruning must keep only the current user and session once everything
 * is older than the cutoff.
 */
package storage

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.SessionInfo
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqliteStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun environmentIsThereAfterReopening() {
        val environment = EnvironmentState.newBuilder().setEnvId("env").setUserId("user")
            .putProperties("plan", "pro").setSessionExpirationDate(1234L).build()
        // The store is closed before reopening, so the second store must read the environment back
        // from the database rather than from the first instance.
        SqliteStore(context).apply { save(environment) }.close()

        val reopened = SqliteStore(context)
        assertEquals(environment, reopened.load("env"))
        // An environment id that was never saved loads as null.
        assertNull(reopened.load("other"))
    }

    @Test
    fun pruningDropsOldUsersAndSessionsButKeepsTheCurrentOnes() {
        val store = SqliteStore(context)
        val old = Date(1_000L)
        val cutoff = Date(2_000L)
        val environment = EnvironmentState.newBuilder().setEnvId("env").build()
        // Three pairs, all stamped at 1000 ms, before the 2000 ms cutoff: two sessions for the
        // current user and one for a user that is not current.
        for ((user, session) in listOf("current" to "s-current", "current" to "s-old", "gone" to "s-gone")) {
            store.createNewUserIfNeeded("env", user, null, old)
            store.createSessionIfNeeded(environment, user, session, old, SessionInfo.getDefaultInstance())
            store.insertPendingMessage("env", user, session, old, Message.getDefaultInstance())
        }

        // The same cutoff serves both date arguments. The current user and session survive
        // although just as old, while gone and s-old drop out of the pending data.
        store.pruneOldData("env", "current", "s-current", cutoff, cutoff)

        val pending = store.getPendingData().single()
        assertEquals("current", pending.userId)
        assertEquals(listOf("s-current"), pending.sessionIds)
        assertEquals(1, store.getPendingMessages("env", "current", "s-current", 100).size)
    }
}
