/*
 * Serves as the SDK's main entry point by turning each public call into a session-state change and
 * its side effects. Each call takes a fair lock, asks SessionManager for a StateTransition, copies
 * the registered sources and runtime bridges, and then enqueues work on dataStoreExecutor. That
 * work runs handleChanges, which writes users, sessions and pending messages and notifies sources
 * and bridges, and then any further work such as building a custom event. setEnvironment starts
 * uploads when recording begins and registers visibility and activity listeners that forward
 * lifecycle changes to every source and bridge. stopRecording unregisters those listeners.
 */
package impl

import api.HeapApi
import api.TrackedActivity
import api.VisibilityChangeListener
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import io.heap.core.common.proto.TrackProtos.SessionInfo
import io.heap.core.common.proto.TrackProtos.VersionChange
import jsbridge.JsSettingsHandler
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import lifecycle.VisibilityStateManager
import lifecycle.VisibilityStateManager.AppVisibilityState
import logging.Logger
import pageview.PageviewResolver
import app.session.SessionManager
import settings.JsSettings
import source.SourceManager
import model.State
import model.StateTransition
import contextinfo.ContextInfoProvider
import storage.DataStore
import storage.DataStorePruneService
import storage.SdkOperations
import storage.StateStoreService
import storage.UploadCoordinator
import storage.Uploader
import track.EventContext
import track.PageviewContext
import util.DeviceContextProvider
import util.DispatchQueue
import device.context.MessageConverter
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Takes providers rather than services, so storage, context-info and upload objects are created
 * only when first used. dataStoreExecutor defaults to a new DispatchQueue and receives every
 * storage write made by this class.
 */
internal class HeapApiImpl(
    stateStoreServiceProvider: StateStoreService.Provider,
    dataStorePruneServiceProvider: DataStorePruneService.Provider,
    dataStoreSdkOperationsProvider: SdkOperations.Provider,
    dataStoreUploaderOperationsProvider: DataStore.Provider,
    infoBuilderProvider: ContextInfoProvider.Factory,
    private val dataUploaderServiceProvider: Uploader.Factory,
    uploadCoordinatorServiceProvider: UploadCoordinator.Provider,
    private val dataStoreExecutor: DispatchQueue = DispatchQueue()
) : HeapApi {

    /**
     * Kotlin's default lazy is synchronized, so each service is created once on first access, even
     * when several threads reach it at the same time.
     */
    private val stateStoreService: StateStoreService by lazy { stateStoreServiceProvider.create() }
    private val dataStorePruneService: DataStorePruneService by lazy { dataStorePruneServiceProvider.create() }
    private val dataStoreSdkOperations: SdkOperations by lazy { dataStoreSdkOperationsProvider.create() }
    private val dataStoreUploaderOperations: DataStore by lazy { dataStoreUploaderOperationsProvider.create() }
    private val infoBuilder: ContextInfoProvider by lazy { infoBuilderProvider.createContextInfo() }
    private val uploadCoordinatorService: UploadCoordinator by lazy { uploadCoordinatorServiceProvider.create() }
    /**
     * Reading sessionManager for the first time also forces creation of stateStoreService and
     * infoBuilder, because its constructor takes both.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(stateStoreService, infoBuilder) }
    private val sourceRegistry: SourceManager by lazy { SourceManager() }
    private val jsSettingsHandler: JsSettingsHandler by lazy { JsSettingsHandler() }

    /**
     * Both listeners are held in fields so that setEnvironment and stopRecording pass the same
     * instance to addListener and removeListener.
     */
    private val appVisibilityListener = VisibilityListener()
    private val currentActivityListener = ActivityTrackerListener()

    /**
     * The fair lock hands access to the longest-waiting thread. It guards every read and change of
     * sessionManager state in this class, along with the snapshots of sources and bridges taken
     * alongside them.
     */
    private val lock = ReentrantLock(true)

    override val userId: String?
        get() {
            lock.withLock {
                // Unset protobuf strings read as empty, so an empty userId is reported as null.
                return sessionManager.state.environment.userId.takeIf { it.isNotEmpty() }
            }
        }

    override val identity: String?
        get() {
            lock.withLock {
                return sessionManager.state.environment.identity.takeIf { it.isNotEmpty() }
            }
        }

    /**
     * Runs outside the lock. It takes a single Date so that every source and bridge sees the same
     * event time. Sources are called first and bridges second, one at a time, and runBlocking
     * holds the notifying thread until each callback finishes.
     */
    private inner class VisibilityListener : VisibilityChangeListener {
        override fun onAppVisibilityStateChange(state: AppVisibilityState) {
            val eventTime = Date()
            // toList copies the values, so a source added or removed during the callbacks does not
            // change this loop.
            val sources = sourceRegistry.sourcesByName.values.toList()
            val bridges = sourceRegistry.runtimeBridges
            // Any state other than foreground or background is only logged, and no callback runs
            // for it.
            when (state) {
                AppVisibilityState.VISIBILITY_STATE_APP_FOREGROUND -> {
                    sources.forEach { source ->
                        runBlocking { source.onApplicationForegrounded(eventTime) }
                    }
                    bridges.forEach { bridge ->
                        runBlocking { bridge.onApplicationForegrounded(eventTime) }
                    }
                }
                AppVisibilityState.VISIBILITY_STATE_APP_BACKGROUND -> {
                    sources.forEach { source ->
                        runBlocking { source.onApplicationBackgrounded(eventTime) }
                    }
                    bridges.forEach { bridge ->
                        runBlocking { bridge.onApplicationBackgrounded(eventTime) }
                    }
                }
                else -> Logger.info("SDK encountered an unknown app state.")
            }
        }
    }

    /**
     * Forwards each activity update to every source and then every bridge as a foreground event,
     * using one shared timestamp and blocking until each callback finishes.
     */
    private inner class ActivityTrackerListener : ActivityTracker.Listener {
        override fun onActivityUpdated(activity: TrackedActivity) {
            val sources = sourceRegistry.sourcesByName.values.toList()
            val bridges = sourceRegistry.runtimeBridges
            val eventTime = Date()
            sources.forEach { source ->
                runBlocking { source.onActivityForegrounded(activity, eventTime) }
            }
            bridges.forEach { bridge ->
                runBlocking { bridge.onActivityForegrounded(activity, eventTime) }
            }
        }
    }

    /**
     * Hands the current session state to the registry together with the source. Nothing is
     * enqueued here, so no handleChanges runs for the new source.
     */
    override fun addSource(source: Source, isDefault: Boolean, timestamp: Date) {
        sourceRegistry.addSource(source, isDefault, timestamp, sessionManager.state)
    }

    override fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date) {
        sourceRegistry.addRuntimeBridge(bridge, timestamp, sessionManager.state)
    }

    override fun clearEventProperties() {
        lock.withLock {
            sessionManager.clearEventProperties()
        }
    }

    /**
     * The sources and bridges are copied under the lock, so the enqueued task uses the set that
     * was registered when resetIdentity was called. handleChanges itself runs later on the
     * executor, outside the lock.
     */
    override fun resetIdentity(timestamp: Date) {
        lock.withLock {
            val stateChanges = sessionManager.resetIdentity(timestamp)
            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            dataStoreExecutor.enqueue {
                handleChanges(stateChanges, timestamp, sources, bridges)
            }
        }
    }

    /**
     * Goes through getCurrentState, so the transition for this timestamp is computed and enqueued
     * before the id is read. An empty id becomes null.
     */
    override fun fetchSessionId(timestamp: Date): String? {
        val currentState: State = getCurrentState(timestamp)
        return currentState.environment.activeSession.id.takeIf { it.isNotEmpty() }
    }

    override fun getSessionId(timestamp: Date): String? {
        lock.withLock {
            // The session expiration date is compared with the timestamp in epoch milliseconds. When it is earlier, this
            // returns null instead of starting a new session.
            if (sessionManager.state.environment.sessionExpirationDate < timestamp.time) {
                // Example: an expiration of 1000 and a timestamp.time of 1500 take this branch and
                // return null.
                Logger.warn("Heap.getSessionId was called after the session expired and will return null." +
                        " To get a valid session in this scenario, use fetchSessionId instead."
                )
                return null
            }

            // A session that has not expired but has an empty id also returns null.
            return sessionManager.state.environment.activeSession.id.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Same flow as resetIdentity. The state changes under the lock, and the matching storage
     * writes and callbacks follow later on the executor.
     */
    override fun identify(identity: String, timestamp: Date) {
        lock.withLock {
            val stateChanges = sessionManager.setIdentity(identity, timestamp)
            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            dataStoreExecutor.enqueue {
                handleChanges(stateChanges, timestamp, sources, bridges)
            }
        }
    }

    override fun removeRuntimeBridge(bridge: RuntimeBridge) {
        sourceRegistry.removeRuntimeBridge(bridge, sessionManager.state)
    }

    override fun removeSource(name: String) {
        sourceRegistry.removeSource(name, sessionManager.state)
    }

    override fun removeEventProperty(name: String) {
        lock.withLock {
            sessionManager.removeEventProperty(name)
        }
    }

    override fun setEnvironment(envId: String, options: Options, timestamp: Date) {
        // Declared outside the lock so that the upload start below can read the result after the
        // lock is released.
        var stateChanges: StateTransition? = null
        lock.withLock {
            stateChanges = sessionManager.setEnvironment(envId, options, timestamp)

            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            // A null transition enqueues nothing. The listeners below are still registered.
            stateChanges?.let { changes ->
                dataStoreExecutor.enqueue {
                    // The refresh runs before handleChanges in the same task, so messages built
                    // there use the refreshed device and application info. It only happens when
                    // recording has just started and options.captureAdvertiserId is true.
                    if (changes.flags.startedRecording && options.captureAdvertiserId) {
                        infoBuilder.refresh()
                    }

                    handleChanges(changes, timestamp, sources, bridges)
                }
            }
        }

        // Uploads start only on the transition that began recording. The uploader is built from
        // infoBuilder and options.baseUrl, and sessionManager is passed along with it.
        if (stateChanges?.flags?.startedRecording == true) {
            uploadCoordinatorService.start(
                envId,
                dataUploaderServiceProvider.build(infoBuilder, options.baseUrl),
                dataStoreUploaderOperations,
                sessionManager
            )
        }

        // Runs on every setEnvironment call, whatever the transition was.
        VisibilityStateManager.addListener(appVisibilityListener)
        ActivityTracker.addListener(currentActivityListener)
    }

    /**
     * getCurrentState enqueues its own handleChanges, but applySettings runs right away on the
     * calling thread with the returned environment.
     */
    override fun setJsSettings(heapJsSettings: JsSettings, timestamp: Date) {
        val currentState = getCurrentState(timestamp).environment
        jsSettingsHandler.applySettings(heapJsSettings, currentState, timestamp)
    }

    /**
     * Properties are sanitized into string values and kept only in session state. Nothing is
     * enqueued, and later messages pick them up through envState.propertiesMap.
     */
    override fun addEventProperties(properties: Map<String, Any?>) {
        lock.withLock {
            sessionManager.addEventProperties(MessageConverter.sanitizeProperties(properties))
        }
    }

    override fun setUserProperties(properties: Map<String, Any?>) {
        lock.withLock {
            // State.empty means no environment has been set, so there are no envId and userId to
            // key the rows by.
            if (sessionManager.state == State.empty) {
                Logger.warn("No current environment loaded. User properties will not be added.")
                return
            }

            val propertiesMap = MessageConverter.sanitizeProperties(properties)
            // Holds a State, not a transition. Capturing it here means the enqueued writes use the
            // envId and userId current at call time, even if identify or resetIdentity changes
            // them before the task runs.
            val stateChanges = sessionManager.state

            dataStoreExecutor.enqueue {
                // Each sanitized key produces one insertOrUpdateUserProperty call.
                propertiesMap.forEach { (key, value) ->
                    dataStoreSdkOperations.insertOrUpdateUserProperty(
                        stateChanges.environment.envId,
                        stateChanges.environment.userId,
                        key,
                        value
                    )
                }
            }
        }
    }

    /**
     * endSession runs under the lock. The event time for handleChanges is taken when the task
     * runs, not when stopRecording is called.
     */
    override fun stopRecording() {
        lock.withLock {
            val stateChanges = sessionManager.endSession()
            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            dataStoreExecutor.enqueue {
                val eventTime = Date()
                handleChanges(stateChanges, eventTime, sources, bridges)
            }
        }

        // Removed after the lock is released. From then on, visibility and activity changes no
        // longer reach sources or bridges through this class.
        VisibilityStateManager.removeListener(appVisibilityListener)
        ActivityTracker.removeListener(currentActivityListener)
    }

    override fun trackEvent(
        event: String,
        properties: Map<String, Any?>,
        timestamp: Date,
        options: EventContext?,
        pageviewContext: PageviewContext?
    ) {
        lock.withLock {
            // Properties are sanitized before the name checks, so they are converted even when the
            // call is then ignored.
            val props: Map<String, String> = MessageConverter.sanitizeProperties(properties)
            if (event.isEmpty()) {
                Logger.warn("Event name is empty. Ignoring call to Heap.track.")
                return
            }

            // length counts UTF-16 code units. A 1024-unit name passes and a 1025-unit name is
            // dropped.
            if (event.length > 1024) {
                Logger.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track.")
                return
            }

            // The session transition is requested before the empty-state check, so it runs even
            // when the event is then dropped.
            val stateChange: StateTransition = sessionManager.startNewSession(true, timestamp)
            if (sessionManager.state == State.empty) {
                Logger.warn("No current environment loaded. Event will not be tracked.")
                return
            }

            // Environment and session are read from the transition's resulting state, not re-read
            // from sessionManager.
            val currentState = stateChange.currentState
            val envState: EnvironmentState = currentState.environment
            val sessionInfo: SessionInfo =
                envState.activeSession

            // Null when no EventContext is given, and then buildCustomMessage sets no source
            // library.
            val libInfo: LibraryInfo? =
                options?.sourceLibrary

            // Pageview resolution runs on the caller's thread while the lock is held, and
            // runBlocking waits for the suspend resolver to finish.
            val pageviewInfo = runBlocking {
                PageviewResolver.resolvePageviewInfo(
                    currentState,
                    sourceRegistry,
                    pageviewContext,
                    options?.sourceName,
                    timestamp
                )
            }

            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            // buildCustomMessage returns the message, but this task ignores it. Its effect is the
            // pending-message insert.
            dataStoreExecutor.enqueue {
                buildCustomMessage(
                    stateChange,
                    timestamp,
                    sources,
                    bridges,
                    envState,
                    sessionInfo,
                    libInfo,
                    pageviewInfo,
                    event,
                    props
                )
            }
        }
    }

    /**
     * Runs on the executor. handleChanges goes first, so the user row, session row and
     * session-start message for this transition are stored before the custom event message.
     * Device, application and library info are read from infoBuilder when the task runs.
     */
    private fun buildCustomMessage(
        stateChange: StateTransition,
        eventTime: Date,
        sources: Map<String, Source>,
        bridges: List<RuntimeBridge>,
        envState: EnvironmentState,
        sessionInfo: SessionInfo,
        libInfo: LibraryInfo?,
        pageviewInfo: PageviewInfo,
        eventName: String,
        contextFields: Map<String, String>
    ): Message {
        handleChanges(stateChange, eventTime, sources, bridges)

        val message =
            Message.newBuilder().apply {
                // DeviceContextProvider gives the platform here, whereas the session-start message
                // in handleChanges takes it from the pageview info.
                setPlatform(
                    DeviceContextProvider.platformName()
                )
                setEnvId(
                    envState.envId
                )
                setUserId(
                    envState.userId
                )
                setTime(
                    MessageConverter.toTimestamp(
                        Timestamp.newBuilder(), eventTime
                    )
                )
                setDevice(
                    infoBuilder.deviceInfo
                )
                setApplication(
                    infoBuilder.applicationInfo
                )
                setLibrary(
                    infoBuilder.libraryInfo
                )

                // The sourceLibrary field is left unset when no library was supplied.
                if (libInfo != null) {
                    setSourceLibrary(libInfo)
                }
                // The same session as sessionInfo, which trackEvent took from
                // envState.activeSession.
                setSessionInfo(envState.activeSession)
                setPageviewInfo(pageviewInfo)
                // Message-level properties come from the environment's event properties. The
                // call's own properties go on the custom event below.
                putAllProperties(
                    MessageConverter.toPropertyMap(
                        envState.propertiesMap
                    )
                )
                setEvent(
                    Event.newBuilder().run {
                        // The visibility state is read when the task runs, which can differ from
                        // the state when trackEvent was called.
                        setAppVisibilityState(
                            VisibilityStateManager.visibilityState.toProto()
                        )
                        setCustom(
                            Event.Custom.newBuilder().run {
                                setName(eventName)
                                putAllProperties(
                                    MessageConverter.toPropertyMap(
                                        contextFields
                                    )
                                )
                                build()
                            }
                        )
                        build()
                    }
                )
            }
                .build()

        return message.also {
            // Stored under env, user and session id with the event time, and the same message is
            // then returned.
            dataStoreSdkOperations.insertPendingMessage(envState.envId, envState.userId, sessionInfo.id, eventTime, it)
            Logger.debug { "Committed custom event message:\n $it" }
        }
    }

    /**
     * Applies one StateTransition in a fixed order: stop callbacks, user row, identity, start
     * callbacks, session row and session-start message, pageview message, version-change message,
     * pruning, then JS settings. The user must exist before identity or session rows refer to it.
     * Every call in this class leaves libraryProvider null.
     */
    private fun handleChanges(
        updateResults: StateTransition,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        libraryProvider: EventContext? = null
    ) {
        // Each flag below guards its own block. A transition with no flags set does nothing.
        val changeFlags = updateResults.flags
        val currentState = updateResults.currentState
        val environmentState = currentState.environment
        val sessionInfo = environmentState.activeSession
        // The unattributed pageview goes on the session-start and version-change messages.
        // lastPageviewInfo is used only for the pageview message.
        val pageviewInfo = currentState.unattributedPageviewInfo
        val lastPageviewInfo = currentState.lastPageviewInfo

        // When one transition both stops and starts recording, the stop callbacks are skipped and
        // only the start callbacks below run.
        if (changeFlags.stoppedRecording && !changeFlags.startedRecording) {
            for ((sourceName, source) in currentSources) {
                runBlocking { source.onStopRecording() }
                Logger.info("Source $sourceName has completed all work related to stopRecording.")
            }

            for (bridge in currentRuntimeBridges) {
                runBlocking { bridge.onStopRecording() }
                Logger.info("Bridge of type ${bridge.javaClass.simpleName} has completed all work related to stopRecording.")
            }
        }

        // An empty identity is passed as null.
        if (changeFlags.userCreated) {
            dataStoreSdkOperations.createNewUserIfNeeded(
                environmentState.envId,
                environmentState.userId,
                environmentState.identity.takeIf { it.isNotEmpty() },
                timestamp
            )
        }

        if (changeFlags.identitySet) {
            dataStoreSdkOperations.setIdentity(environmentState.envId, environmentState.userId, environmentState.identity)
        }

        // Every source and every bridge receives the options of the resulting state, one at a
        // time, with the thread blocked until each finishes.
        if (changeFlags.startedRecording) {
            for ((sourceName, source) in currentSources) {
                runBlocking { source.onStartRecording(currentState.options) }
                Logger.info("Source $sourceName has completed all work related to startRecording")
            }

            for (bridge in currentRuntimeBridges) {
                runBlocking { bridge.onStartRecording(currentState.options) }
                Logger.info("Bridge of type ${bridge.javaClass.simpleName} has completed all work related to startRecording.")
            }
        }

        if (changeFlags.sessionCreated) {
            dataStoreSdkOperations.createSessionIfNeeded(
                environmentState, environmentState.userId, sessionInfo.id, timestamp, sessionInfo
            )

            // The session-start message carries an Empty session payload and no event.
            dataStoreSdkOperations.insertPendingMessage(
                environmentState.envId,
                environmentState.userId,
                sessionInfo.id,
                timestamp,
                Message.newBuilder().run {
                    setPlatform(pageviewInfo.platform)
                    setEnvId(environmentState.envId)
                    setUserId(environmentState.userId)
                    setTime(
                        MessageConverter.toTimestamp(
                            Timestamp.newBuilder(),
                            timestamp
                        )
                    )
                    setDevice(infoBuilder.deviceInfo)
                    setApplication(infoBuilder.applicationInfo)
                    setLibrary(infoBuilder.libraryInfo)
                    setSessionInfo(sessionInfo)
                    setPageviewInfo(pageviewInfo)
                    putAllProperties(MessageConverter.toPropertyMap(environmentState.propertiesMap))
                    setSession(Empty.getDefaultInstance())
                    build()
                }
            )

            // For each source, onSessionStart and the replay of the current activity run in one
            // runBlocking, so the replay follows that source's session start. With no current
            // activity, only onSessionStart runs.
            for ((sourceName, source) in currentSources) {
                runBlocking {
                    source.onSessionStart(
                        sessionInfo.id,
                        timestamp,
                        VisibilityStateManager.isAppForegrounded()
                    )
                    Logger.info("Source $sourceName has completed all work related to session initialization.")
                    // Replay the foreground event for an activity that is already visible.
                    ActivityTracker.currentActivity?.let { activity ->
                        source.onActivityForegrounded(activity, timestamp)
                    }
                }
            }

            // Bridges get the same session start and activity replay as sources, but no completion
            // log.
            for (bridge in currentRuntimeBridges) {
                runBlocking {
                    bridge.onSessionStart(
                        sessionInfo.id,
                        timestamp,
                        VisibilityStateManager.isAppForegrounded()
                    )
                    ActivityTracker.currentActivity?.let { activity ->
                        bridge.onActivityForegrounded(activity, timestamp)
                    }
                }
            }
        }

        if (changeFlags.pageviewChanged) {
            dataStoreSdkOperations.insertPendingMessage(
                environmentState.envId,
                environmentState.userId,
                sessionInfo.id,
                timestamp,
                Message.newBuilder().run {
                    setPlatform(lastPageviewInfo.platform)
                    setEnvId(environmentState.envId)
                    setUserId(environmentState.userId)
                    setTime(
                        MessageConverter.toTimestamp(Timestamp.newBuilder(), timestamp)
                    )
                    setDevice(infoBuilder.deviceInfo)
                    setApplication(infoBuilder.applicationInfo)
                    setLibrary(infoBuilder.libraryInfo)
                    // With no libraryProvider, the default LibraryInfo instance is set rather than
                    // leaving the field unset.
                    setSourceLibrary(libraryProvider?.sourceLibrary ?: LibraryInfo.getDefaultInstance())
                    setSessionInfo(sessionInfo)
                    setPageviewInfo(lastPageviewInfo)
                    putAllProperties(MessageConverter.toPropertyMap(environmentState.propertiesMap))
                    setPageview(Empty.getDefaultInstance())
                    build()
                }
            )
        }

        if (changeFlags.versionChanged) {
            dataStoreSdkOperations.insertPendingMessage(
                environmentState.envId, environmentState.userId, sessionInfo.id, timestamp,
                Message.newBuilder().run {
                    setPlatform(DeviceContextProvider.platformName())
                    setEnvId(environmentState.envId)
                    setUserId(environmentState.userId)
                    setTime(MessageConverter.toTimestamp(Timestamp.newBuilder(), timestamp))
                    setDevice(infoBuilder.deviceInfo)
                    setApplication(infoBuilder.applicationInfo)
                    setLibrary(infoBuilder.libraryInfo)
                    setSessionInfo(sessionInfo)
                    setPageviewInfo(pageviewInfo)
                    putAllProperties(MessageConverter.toPropertyMap(environmentState.propertiesMap))
                    setEvent(
                        Event.newBuilder().run {
                            setAppVisibilityState(VisibilityStateManager.visibilityState.toProto())
                            setVersionChange(
                                VersionChange.newBuilder().run {
                                    // previousVersion is set only when the flags carry one, and
                                    // the current version is always the application info at run
                                    // time.
                                    changeFlags.previousVersion?.let { setPreviousVersion(it) }
                                    setCurrentVersion(infoBuilder.applicationInfo)
                                    build()
                                }
                            )
                            build()
                        }
                    )
                    build()
                }
            )
        }

        // Pruning runs only when recording starts. Both cutoffs equal timestamp minus 518,400,000
        // ms. For example, a timestamp of 600,000,000 ms gives cutoffs of 81,600,000 ms.
        if (changeFlags.startedRecording) {
            dataStorePruneService.pruneOldData(
                environmentState.envId, environmentState.userId, sessionInfo.id,
                MessageConverter.shift(timestamp, -6 * 24 * 60 * 60 * 1000L), // 6 days * 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
                MessageConverter.shift(timestamp, -6 * 24 * 60 * 60 * 1000L) // 6 days * 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
            )
        }

        // The JS settings handler is told about the environment after a new session or a new
        // identity, and last, after every storage write above.
        if (changeFlags.sessionCreated || changeFlags.identitySet) {
            jsSettingsHandler.onEnvironmentChanged(environmentState, timestamp)
        }
    }

    /**
     * Gets current state of things by refreshing session.
     */
    private fun getCurrentState(timestamp: Date): State {
        // Returns the resulting state right away, while its storage writes and callbacks run later
        // on the executor. A caller can therefore see a session id before its session row is
        // stored.
        lock.withLock {
            val stateUpdate = sessionManager.startNewSession(false, timestamp)
            val sources = sourceRegistry.sourcesByName.toMap()
            val bridges = sourceRegistry.runtimeBridges.toList()

            dataStoreExecutor.enqueue {
                handleChanges(stateUpdate, timestamp, sources, bridges)
            }

            return stateUpdate.currentState
        }
    }
}
