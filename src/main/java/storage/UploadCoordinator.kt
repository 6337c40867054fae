/*
 * Declares what starts uploads for an environment from its uploader, data store and session
 * manager; its Provider builds one.
 */
package storage

import app.session.SessionManager

interface UploadCoordinator {
    fun start(environmentId: String, uploader: Uploader, dataStore: DataStore, sessionManager: SessionManager)

    fun interface Provider {
        fun create(): UploadCoordinator
    }
}
