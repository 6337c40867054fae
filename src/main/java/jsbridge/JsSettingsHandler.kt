/*
 * Keeps every JsSettings handed in without keeping it alive, tells a new one the environment at
 * once and pushes each later change to all that remain.
 */
package jsbridge

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import settings.JsSettings

/**
 * Remembers the JS settings handed in, weakly, and tells each of them the environment.
 */
class JsSettingsHandler {
    /**
     * WeakHashMap is not thread-safe, hence every access is under the set's lock.
     */
    private val settings: MutableSet<JsSettings> = Collections.newSetFromMap(WeakHashMap())

    fun applySettings(jsSettings: JsSettings, environment: EnvironmentState, timestamp: Date) {
        synchronized(settings) { settings.add(jsSettings) }
        jsSettings.onEnvironmentChanged(environment, timestamp)
    }

    fun onEnvironmentChanged(environment: EnvironmentState, timestamp: Date) {
        // Copied under the lock and called outside it, so a callback may hand in settings without
        // changing the set mid-iteration.
        synchronized(settings) { settings.toList() }.forEach { it.onEnvironmentChanged(environment, timestamp) }
    }
}
