/*
 * A single process-wide switch, off by default; Volatile makes a write visible to other threads at
 * once.
 */
package features

object FeatureFlags {
    @Volatile
    var isEnabled = false
}
