/*
 * Chooses the pageview an event is attributed to, asking a source only when the caller gave no
 * pageview context.
 */
package pageview

import io.heap.core.common.proto.TrackProtos.PageviewInfo
import java.util.Date
import model.State
import source.SourceManager
import track.PageviewContext

object PageviewResolver {
    /**
     * The context's pageview, else the active pageview of the named source (the default source
     * when there is no such source), else the state's unattributed pageview.
     */
    suspend fun resolvePageviewInfo(
        state: State,
        sources: SourceManager,
        pageviewContext: PageviewContext?,
        sourceName: String?,
        timestamp: Date
    ): PageviewInfo {
        pageviewContext?.let { return it.pageview }
        // A sourceName with no registered source falls back to the default source, not straight to
        // the unattributed pageview.
        val source = sourceName?.let { sources.sourcesByName[it] } ?: sources.defaultSource
        // With no source at all, or a null answer, the unattributed pageview is returned.
        return source?.activePageview(state.environment.activeSession.id, timestamp)
            ?: state.unattributedPageviewInfo
    }
}
