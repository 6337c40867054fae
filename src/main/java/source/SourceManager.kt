/*
 * Keeps a registry of named sources, at most one default source and weakly held runtime bridges,
 * and drives their recording callbacks as they join or leave. Each method first changes the
 * registry while holding the fair lock, then releases it before making any callback. When the
 * caller's state is not State.empty, it blocks on the suspend callbacks: onStopRecording for
 * whatever was replaced or removed, then recording start, session start and activity foregrounding
 * for newcomers. Callers supply the state and timestamp.
 */
package source

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import logging.Logger
import model.State
import model.sessionStartMillis
import lifecycle.ActivityTracker
import lifecycle.VisibilityStateManager

class SourceManager {

    /**
     * Fair mode hands the lock out in arrival order; it guards sourcesByName, runtimeBridges and
     * defaultSource.
     */
    private val lock = ReentrantLock(true)
    val sourcesByName: MutableMap<String, Source> = LinkedHashMap()
    /**
     * Backed by a WeakHashMap, so a bridge that nothing else references can drop out without
     * removeRuntimeBridge.
     */
    val runtimeBridges: MutableSet<RuntimeBridge> =
        Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>())

    var defaultSource: Source? = null
        private set

    fun addSource(
        source: Source,
        isDefaultSource: Boolean,
        timestamp: Date,
        currentState: State
    ) {
        // Set inside the lock and read after it, so logging and callbacks run without holding the
        // lock.
        var wasDefault: Source? = null
        var previousSource: Source? = null
        var unchanged = false
        locked {
            previousSource = sourcesByName[source.name]
            // Re-adding an equal source is a no-op, with no log and no callbacks.
            if (previousSource == source) {
                unchanged = true
                return@locked
            }
            sourcesByName[source.name] = source
            if (isDefaultSource) {
                wasDefault = defaultSource
                defaultSource = source
            } else if (defaultSource?.name == source.name) {
                wasDefault = defaultSource
                defaultSource = null
            }
        }

        if (unchanged) {
            return
        }

        if (wasDefault != null) {
            if (isDefaultSource) {
                Logger.log("Replaced default source ${wasDefault!!.name} with ${source.name}")
            } else {
                Logger.log(
                    "Removed default source ${wasDefault!!.name} " +
                            "when setting a new non-default source of the same name."
                )
            }
        }

        if (currentState == State.empty) {
            return
        }

        runBlocking {
            // The replaced source of the same name is stopped before the new one starts.
            previousSource?.onStopRecording()
            source.onStartRecording(currentState.options)

            // Fires only when the session began after the timestamp: a session start of 1000 ms
            // against a timestamp of 900 ms fires, but 1000 against 1000 does not.
            if (currentState.environment.sessionStartMillis > timestamp.time) {
                source.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    VisibilityStateManager.isAppForegrounded()
                )
            }

            ActivityTracker.currentActivity
                ?.let { source.onActivityForegrounded(it, timestamp) }
        }
    }

    // Runs the block while holding the fair lock.
    fun locked(block: () -> Unit) {
        lock.lock()
        try {
            block()
        } finally {
            lock.unlock()
        }
    }

    fun removeSource(name: String, currentState: State) {
        var source: Source? = null
        locked {
            source = sourcesByName.remove(name)
            if (defaultSource?.name == name) {
                defaultSource = null
            }
        }

        // The registry entry is removed even in the empty state; only the stop callback is
        // skipped.
        if (currentState != State.empty) {
            runBlocking { source?.onStopRecording() }
        }
    }

    fun addRuntimeBridge(
        bridge: RuntimeBridge,
        timestamp: Date,
        currentState: State
    ) {
        // Don't start the runtime bridge twice.
        var added = false
        locked {
            // Set.add returns false for a bridge that is already present, which ends the call
            // before any callback.
            added = runtimeBridges.add(bridge)
        }
        if (!added) {
            return
        }

        Logger.log("Registered runtime bridge ${bridge.javaClass.name}")
        if (currentState == State.empty) {
            return
        }

        runBlocking {
            bridge.onStartRecording(currentState.options)

            if (currentState.environment.sessionStartMillis > timestamp.time) {
                bridge.onSessionStart(
                    currentState.environment.activeSession.id,
                    timestamp,
                    VisibilityStateManager.isAppForegrounded()
                )
            }

            ActivityTracker.currentActivity
                ?.let { bridge.onActivityForegrounded(it, timestamp) }
        }
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge, currentState: State) {
        var removed = false
        locked {
            removed = runtimeBridges.remove(bridge)
        }
        if (!removed) {
            return
        }

        // In the empty state no stop callback is sent, and the removal is only logged.
        if (currentState == State.empty) {
            Logger.log("Removed runtime bridge ${bridge.javaClass.name}")
            return
        }

        runBlocking {
            bridge.onStopRecording()
        }

        Logger.log("Removed runtime bridge ${bridge.javaClass.name}")
    }
}
