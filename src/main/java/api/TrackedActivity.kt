/*
 * Wraps an activity for sources and runtime bridges without keeping it from being collected.
 */
package api

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The activity in the foreground, held weakly so that it can still be destroyed.
 */
class TrackedActivity(activity: Activity) {
    private val reference = WeakReference(activity)

    /**
     * Null once the activity is collected.
     */
    val activity: Activity?
        get() = reference.get()
}
