/*
 * An upload reads users from getPendingData, then each session's messages in ID order, and then
 * marks or deletes what it sent; SqliteStore implements it over its tables.
 */
package storage

import io.heap.core.common.proto.TrackProtos.Message
import model.PendingData

/**
 * The reads and deletes that uploading makes on the pending data.
 */
interface DataStore {
    fun getPendingData(): List<PendingData>

    // Up to limit messages of one session, oldest first, each with its ID.
    fun getPendingMessages(environmentId: String, userId: String, sessionId: String, limit: Int): List<Pair<Long, Message>>

    fun deleteSentMessages(messageIds: List<Long>)

    fun deleteSession(environmentId: String, userId: String, sessionId: String)

    fun deleteUser(environmentId: String, userId: String)

    fun setHasSentInitialUser(environmentId: String, userId: String)

    fun setHasSentIdentity(environmentId: String, userId: String)

    fun setHasSentUserProperty(environmentId: String, userId: String, name: String, value: String)

    /**
     * A fun interface, so the entry point can pass a lambda that returns its one store.
     */
    fun interface Provider {
        fun create(): DataStore
    }
}
