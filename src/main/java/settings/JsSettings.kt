/*
 * JsSettingsHandler calls it once when it is handed in and again on every environment change after
 * that.
 */
package settings

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date

/**
 * What a web view hands in to be told the environment that it records into.
 */
fun interface JsSettings {
    fun onEnvironmentChanged(environment: EnvironmentState, timestamp: Date)
}
