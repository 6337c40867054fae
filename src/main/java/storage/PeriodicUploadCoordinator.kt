/*
 * Runs the upload loop as one coroutine on the IO dispatcher; each pass reads the state from the
 * SessionManager and hands the DataStore and environment to the Uploader.
 */
package storage

import app.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger

/**
 * Uploads at once, then every options.uploadInterval seconds while the state's environment is
 * the one that it was started for. A new start replaces the running one: it cancels it and waits
 * for its pass to end before its own first pass, so two passes never run at once.
 */
class PeriodicUploadCoordinator : UploadCoordinator {
    private var job: Job? = null

    @Synchronized
    override fun start(environmentId: String, uploader: Uploader, dataStore: DataStore, sessionManager: SessionManager) {
        val previous = job
        job = CoroutineScope(Dispatchers.IO).launch {
            // NonCancellable lets this wait finish even if a later start cancels this job, so each
            // loop stays behind the one it replaced.
            withContext(NonCancellable) { previous?.cancelAndJoin() }
            while (true) {
                val state = sessionManager.getState()
                // Checked before each pass, so a loop started for an environment that has already
                // changed uploads nothing.
                if (state.environment.envId != environmentId) break
                try {
                    uploader.upload(dataStore, state.environment)
                } catch (e: Exception) {
                    Logger.warn("Upload failed. It will be tried again.", cause = e)
                }
                // Seconds to milliseconds: 15.0 gives 15,000 and 0.5 gives 500; this pause is
                // where a cancelled loop stops.
                delay((state.options.uploadInterval * 1000).toLong())
            }
        }
    }
}
