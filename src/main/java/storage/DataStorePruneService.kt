/*
 * SqliteStore implements it by deleting stale sessions first, then stale users with all their
 * rows.
 */
package storage

import java.util.Date

interface DataStorePruneService {
    /**
     * Deletes users and sessions last active before the cutoffs, except the given user and session.
     */
    fun pruneOldData(
        environmentId: String,
        activeUserId: String,
        activeSessionId: String,
        userCutoff: Date,
        sessionCutoff: Date
    )

    fun interface Provider {
        fun create(): DataStorePruneService
    }
}
