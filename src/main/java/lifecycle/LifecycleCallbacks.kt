/*
 * Forwards each activity's start and stop to VisibilityStateManager, which counts started
 * activities, and its resume and pause to ActivityTracker, which follows the current one; create,
 * save and destroy are ignored. The entry point registers it only when its context is an
 * Application, so otherwise neither object hears anything.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Feeds ActivityTracker and VisibilityStateManager from the application's activities.
 */
object LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) = VisibilityStateManager.onActivityStarted()

    override fun onActivityResumed(activity: Activity) = ActivityTracker.onActivityResumed(activity)

    override fun onActivityPaused(activity: Activity) = ActivityTracker.onActivityPaused(activity)

    override fun onActivityStopped(activity: Activity) = VisibilityStateManager.onActivityStopped()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
