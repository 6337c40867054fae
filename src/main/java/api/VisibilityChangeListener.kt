/*
 * Receives each foreground or background change from VisibilityStateManager, which calls it while
 * holding its lock.
 */
package api

import lifecycle.VisibilityStateManager.AppVisibilityState

fun interface VisibilityChangeListener {
    fun onAppVisibilityStateChange(state: AppVisibilityState)
}
