/*
 * The writes recording makes as users, sessions, messages and properties appear. In SqliteStore
 * the create methods leave existing rows alone, and each message insert also refreshes the
 * last_active times that pruning compares.
 */
package storage

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.SessionInfo
import java.util.Date

/**
 * The writes that recording makes to the pending data.
 */
interface SdkOperations {
    fun createNewUserIfNeeded(environmentId: String, userId: String, identity: String?, timestamp: Date)

    fun setIdentity(environmentId: String, userId: String, identity: String)

    fun createSessionIfNeeded(
        environment: EnvironmentState,
        userId: String,
        sessionId: String,
        timestamp: Date,
        sessionInfo: SessionInfo
    )

    fun insertPendingMessage(environmentId: String, userId: String, sessionId: String, timestamp: Date, message: Message)

    fun insertOrUpdateUserProperty(environmentId: String, userId: String, name: String, value: String)

    fun interface Provider {
        fun create(): SdkOperations
    }
}
