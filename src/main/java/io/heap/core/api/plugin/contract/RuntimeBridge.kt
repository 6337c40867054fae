/*
 * Lets another runtime follow recording, sessions and foreground changes; every callback is a
 * suspend function, so it runs inside a coroutine. Bridges are added and removed through the entry
 * point, which queues them until recording starts.
 */
package io.heap.core.api.plugin.contract

import api.TrackedActivity
import io.heap.core.Options
import java.util.Date

/**
 * Another runtime in the app (a cross-platform host) that follows recording.
 */
interface RuntimeBridge {
    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)

    suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date)

    suspend fun onApplicationForegrounded(timestamp: Date)

    suspend fun onApplicationBackgrounded(timestamp: Date)
}
