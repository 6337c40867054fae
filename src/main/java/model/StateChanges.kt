/*
 * Flags, all false at first, that one state change sets to show which follow-up effects are due.
 */
package model

import io.heap.core.common.proto.CommonProtos.ApplicationInfo

/**
 * What one state change did, for the side effects that follow it.
 */
class StateChanges {
    var stoppedRecording = false
    var startedRecording = false
    var userCreated = false
    var sessionCreated = false
    var identitySet = false
    var versionChanged = false
    // The application info before a version change.
    var previousVersion: ApplicationInfo? = null
    var pageviewChanged = false
}
