/*
 * Has the same lifecycle callbacks as RuntimeBridge, plus a name and activePageview.
 * PageviewResolver asks the event's source, or the default one, for activePageview with the active
 * session's ID, and a null answer falls back to the state's unattributed pageview.
 */
package io.heap.core.api.plugin.contract

import api.TrackedActivity
import io.heap.core.Options
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import java.util.Date

/**
 * A source of events that takes part in recording, registered under its name.
 */
interface Source {
    val name: String

    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)

    suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date)

    suspend fun onApplicationForegrounded(timestamp: Date)

    suspend fun onApplicationBackgrounded(timestamp: Date)

    // The pageview that an event of this source belongs to, or null when it has none.
    suspend fun activePageview(sessionId: String, timestamp: Date): PageviewInfo?
}
