/*
 * Keeps the most recently resumed activity, fed by LifecycleCallbacks, and tells listeners of each
 * resume; pauses only clear the current value.
 */
package lifecycle

import android.app.Activity
import api.TrackedActivity
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Follows the resumed activity and tells the listeners of each new one.
 */
object ActivityTracker {
    @Volatile
    var currentActivity: TrackedActivity? = null
        private set

    private val listeners = CopyOnWriteArraySet<Listener>()

    interface Listener {
        fun onActivityUpdated(activity: TrackedActivity)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * A fresh TrackedActivity per resume; currentActivity is set before listeners run on the
     * calling thread.
     */
    internal fun onActivityResumed(activity: Activity) {
        val tracked = TrackedActivity(activity)
        currentActivity = tracked
        listeners.forEach { it.onActivityUpdated(tracked) }
    }

    internal fun onActivityPaused(activity: Activity) {
        // Compared by identity, so the late pause of an activity that is no longer current leaves
        // the newer one in place.
        if (currentActivity?.activity === activity) {
            currentActivity = null
        }
    }
}
