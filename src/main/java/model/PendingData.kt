package model

/**
 * What one user still has to upload.
 */
data class PendingData(
    val environmentId: String,
    val userId: String,
    val identity: String?,
    val isInitialUserPending: Boolean,
    val isIdentityPending: Boolean,
    val pendingProperties: Map<String, String>,
    val sessionIds: List<String>
)
