/*
 * Holds the recording state as mutable fields that clear and reset return to protobuf default
 * instances, with copy giving a separate State that holds the same values. sessionStartMillis
 * turns the active session's time back into epoch milliseconds, so 2 s and 500,000,000 ns give
 * 2,500.
 */
package model

import io.heap.core.Options
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.PageviewInfo

/**
 * The recording state: the current environment, its options and pageviews. An empty state means
 * nothing is recording.
 */
data class State(
    var environment: EnvironmentState,
    var options: Options,
    var lastPageviewInfo: PageviewInfo,
    var unattributedPageviewInfo: PageviewInfo
) {
    /**
     * Fields are shared, not copied deeply; protobuf messages and Options have no setters, so only
     * reassigning a field changes either State.
     */
    fun copy() = State(environment, options, lastPageviewInfo, unattributedPageviewInfo)

    // Everything back to empty.
    fun clear() {
        reset()
        options = Options()
    }

    // The environment and pageviews back to empty; the options stay.
    fun reset() {
        environment = EnvironmentState.getDefaultInstance()
        lastPageviewInfo = PageviewInfo.getDefaultInstance()
        unattributedPageviewInfo = PageviewInfo.getDefaultInstance()
    }

    companion object {
        /**
         * A getter, so every read builds a new State that callers may change freely.
         */
        val empty: State
            get() = State(
                EnvironmentState.getDefaultInstance(),
                Options(),
                PageviewInfo.getDefaultInstance(),
                PageviewInfo.getDefaultInstance()
            )
    }
}

// The active session's start time in epoch milliseconds.
val EnvironmentState.sessionStartMillis: Long
    get() = activeSession.time.seconds * 1000L + activeSession.time.nanos / 1_000_000
