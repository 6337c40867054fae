/*
 * Records, in one shared log, each lifecycle callback the library makes on a source or runtime
 * bridge, so a test can assert which participants were told what and in which order. Each callback
 * appends one fixed tag and ignores its arguments. activePageview hands back the pageview given at
 * construction, which is null by default. Callers should share a synchronized log, as HeapTest
 * does.
 */
package impl

import api.TrackedActivity
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import java.util.Date

/**
 * A source and runtime bridge for tests: writes "name:callback" to log for each callback.
 */
class Participant(
    override val name: String,
    private val log: MutableList<String>,
    private val pageview: PageviewInfo? = null
) : Source, RuntimeBridge {
    override suspend fun onStartRecording(options: Options) { log.add("$name:start") }

    override suspend fun onStopRecording() { log.add("$name:stop") }

    /**
     * The foregrounded flag is ignored, so foreground and background session starts log the same
     * entry.
     */
    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        log.add("$name:session")
    }

    override suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date) { log.add("$name:activity") }

    override suspend fun onApplicationForegrounded(timestamp: Date) { log.add("$name:foreground") }

    override suspend fun onApplicationBackgrounded(timestamp: Date) { log.add("$name:background") }

    override suspend fun activePageview(sessionId: String, timestamp: Date) = pageview
}
