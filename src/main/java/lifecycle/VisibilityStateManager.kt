/*
 * Counts started activities reported by LifecycleCallbacks and switches between foreground and
 * background only when that count leaves or returns to zero, telling every listener the new state.
 */
package lifecycle

import api.VisibilityChangeListener
import io.heap.core.common.proto.TrackProtos.Event
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The app is in the foreground while any of its activities is started.
 */
object VisibilityStateManager {
    enum class AppVisibilityState {
        VISIBILITY_STATE_APP_FOREGROUND,
        VISIBILITY_STATE_APP_BACKGROUND;

        fun toProto(): Event.AppVisibilityState = when (this) {
            VISIBILITY_STATE_APP_FOREGROUND -> Event.AppVisibilityState.APP_VISIBILITY_STATE_FOREGROUND
            VISIBILITY_STATE_APP_BACKGROUND -> Event.AppVisibilityState.APP_VISIBILITY_STATE_BACKGROUND
        }
    }

    /**
     * Background until the first activity starts.
     */
    @Volatile
    var visibilityState = AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND
        private set

    /**
     * Read and written only inside the two Synchronized methods.
     */
    private var startedActivities = 0
    private val listeners = CopyOnWriteArraySet<VisibilityChangeListener>()

    fun isAppForegrounded() = visibilityState == AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND

    fun addListener(listener: VisibilityChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: VisibilityChangeListener) {
        listeners.remove(listener)
    }

    @Synchronized
    internal fun onActivityStarted() {
        // A starts (0 to 1, foreground), B starts (1 to 2, no change), A stops (2 to 1, no
        // change), B stops (1 to 0, background).
        if (startedActivities++ == 0) change(AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
    }

    @Synchronized
    internal fun onActivityStopped() {
        // A stop with no matching start finds the count at zero and changes nothing.
        if (startedActivities > 0 && --startedActivities == 0) change(AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
    }

    /**
     * Listeners run on the calling thread while the lock is held, after visibilityState is
     * updated.
     */
    private fun change(state: AppVisibilityState) {
        visibilityState = state
        listeners.forEach { it.onAppVisibilityStateChange(state) }
    }
}
