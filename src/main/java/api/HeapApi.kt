/*
 * Declares everything the entry point forwards to once startRecording has built the
 * implementation, HeapApiImpl. Each call that depends on time takes a Date that the caller
 * captured, which the entry point takes when the app makes the call. Source and runtime bridge
 * changes reach it through a queue that is handed over only after startRecording.
 */
package api

import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Date
import settings.JsSettings
import track.EventContext
import track.PageviewContext

/**
 * What the library does for an app: recording, identity, sessions, properties, events, and the
 * sources and runtime bridges that take part.
 */
interface HeapApi {
    val userId: String?
    val identity: String?

    fun addSource(source: Source, isDefault: Boolean, timestamp: Date)

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date)

    fun clearEventProperties()

    fun resetIdentity(timestamp: Date)

    fun fetchSessionId(timestamp: Date): String?

    fun getSessionId(timestamp: Date): String?

    fun identify(identity: String, timestamp: Date)

    fun removeRuntimeBridge(bridge: RuntimeBridge)

    fun removeSource(name: String)

    fun removeEventProperty(name: String)

    /**
     * startRecording calls this on every start, including repeated ones, before handing over
     * queued source and bridge operations.
     */
    fun setEnvironment(envId: String, options: Options, timestamp: Date)

    fun setJsSettings(heapJsSettings: JsSettings, timestamp: Date)

    fun addEventProperties(properties: Map<String, Any?>)

    fun setUserProperties(properties: Map<String, Any?>)

    fun stopRecording()

    fun trackEvent(
        event: String,
        properties: Map<String, Any?>,
        timestamp: Date,
        options: EventContext?,
        pageviewContext: PageviewContext?
    )
}
