/*
 * Builds the single HeapApi on the first startRecording and forwards every later public call to
 * it, stamping time-dependent calls with Date() at the moment of the call. Source and bridge
 * changes go onto a HeapOpQueue under this object's lock, the same lock startRecording holds while
 * building the API and handing queued operations over. Getters return null until then.
 */
package io.heap.core

import android.app.Application
import android.content.Context
import api.HeapApi
import belnetia.HeapOpQueue
import device.context.ContextInfoBuilder
import device.context.MessageConverter
import impl.HeapApiImpl
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import java.util.Date
import library.SourceLibrary
import lifecycle.LifecycleCallbacks
import settings.JsSettings
import storage.PeriodicUploadCoordinator
import storage.SqliteStore
import track.EventContext
import upload.DataUploader

/**
 * The library's entry point. Until startRecording is first called, calls are ignored, and sources
 * and runtime bridges are queued; they are applied once recording has started.
 */
object Heap {
    /**
     * Assigned only inside the lock and never cleared, so stopRecording leaves later calls still
     * forwarding; Volatile lets lock-free readers on other threads see it once published.
     */
    @Volatile
    private var api: HeapApi? = null
    private val operations = HeapOpQueue()

    @JvmStatic
    @JvmOverloads
    fun startRecording(context: Context, environmentId: String, options: Options = Options()) {
        // Built at most once; a later start, even for another environment ID, reuses it and only
        // sets the environment again. The application context is kept so no activity is held.
        val api = synchronized(this) { api ?: createApi(context.applicationContext).also { api = it } }
        api.setEnvironment(environmentId, options, Date())
        // Queued operations are handed over only after setEnvironment has run for this start.
        synchronized(this) { operations.applyTo(api) }
    }

    /**
     * Every store lambda returns the same SqliteStore, so all storage roles share one database,
     * and the coordinator lambda always returns one PeriodicUploadCoordinator, whose single job
     * field lets each new start cancel the previous loop. Lifecycle callbacks are registered only
     * when the context is an Application.
     */
    private fun createApi(context: Context): HeapApi {
        val store = SqliteStore(context)
        val uploadCoordinator = PeriodicUploadCoordinator()
        (context as? Application)?.registerActivityLifecycleCallbacks(LifecycleCallbacks)
        return HeapApiImpl(
            { store },
            { store },
            { store },
            { store },
            ContextInfoBuilder.Factory(context),
            DataUploader.Factory(),
            { uploadCoordinator }
        )
    }

    @JvmStatic
    fun stopRecording() {
        // api stays set, so track and the other calls still reach it after stopping.
        api?.stopRecording()
    }

    @JvmStatic
    @JvmOverloads
    fun track(
        event: String,
        properties: Map<String, Any?> = emptyMap(),
        timestamp: Date = Date(),
        sourceLibrary: SourceLibrary? = null
    ) {
        // With no source library the event context is null; the pageview context is always null
        // from here.
        api?.trackEvent(event, properties, timestamp, sourceLibrary?.let { EventContext(it.toLibraryInfo(), null) }, null)
    }

    @JvmStatic
    fun identify(identity: String) {
        api?.identify(identity, Date())
    }

    @JvmStatic
    fun resetIdentity() {
        api?.resetIdentity(Date())
    }

    @JvmStatic
    fun getSessionId(): String? = api?.getSessionId(Date())

    @JvmStatic
    fun fetchSessionId(): String? = api?.fetchSessionId(Date())

    @JvmStatic
    fun getUserId(): String? = api?.userId

    @JvmStatic
    fun getIdentity(): String? = api?.identity

    @JvmStatic
    fun setJsSettings(jsSettings: JsSettings) {
        api?.setJsSettings(jsSettings, Date())
    }

    @JvmStatic
    fun addEventProperties(properties: Map<String, Any?>) {
        api?.addEventProperties(properties)
    }

    @JvmStatic
    fun removeEventProperty(name: String) {
        api?.removeEventProperty(name)
    }

    @JvmStatic
    fun clearEventProperties() {
        api?.clearEventProperties()
    }

    @JvmStatic
    fun addUserProperties(properties: Map<String, Any?>) {
        api?.setUserProperties(properties)
    }

    /**
     * The timestamp is taken here, so a source added before startRecording keeps the time of this
     * call, not that of the handover.
     */
    @JvmStatic
    @JvmOverloads
    fun addSource(source: Source, isDefault: Boolean = false) = queue(HeapOpQueue.OperationKind.ADD,
        HeapOpQueue.TempSource().also {
            it.source = source
            it.isDefault = isDefault
            it.timestamp = Date()
        })

    @JvmStatic
    fun removeSource(name: String) = queue(HeapOpQueue.OperationKind.REMOVE, name)

    @JvmStatic
    fun addRuntimeBridge(bridge: RuntimeBridge) = queue(HeapOpQueue.OperationKind.ADD,
        HeapOpQueue.TempRuntimeBridge().also {
            it.bridge = bridge
            it.timestamp = Date()
        })

    @JvmStatic
    fun removeRuntimeBridge(bridge: RuntimeBridge) = queue(HeapOpQueue.OperationKind.REMOVE, bridge)

    /**
     * Before api exists the operation only waits in pendingOps; afterwards it is handed over at
     * once.
     */
    @Synchronized
    private fun queue(kind: HeapOpQueue.OperationKind, payload: Any) {
        operations.pendingOps.add(Pair(kind, payload))
        api?.let { operations.applyTo(it) }
    }

    /**
     * Properties pass through sanitizeProperties and toPropertyMap, so "build" to 42 becomes a
     * string Value "42".
     */
    private fun SourceLibrary.toLibraryInfo(): LibraryInfo =
        LibraryInfo.newBuilder()
            .setName(name)
            .setVersion(version)
            .setPlatform(platform)
            .putAllProperties(MessageConverter.toPropertyMap(MessageConverter.sanitizeProperties(properties)))
            .build()
}
