/*
 * Declares one upload pass that sends a data store's pending data for a given environment state;
 * Factory builds an uploader from context info and a base URI.
 */
package storage

import contextinfo.ContextInfoProvider
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.net.URI

interface Uploader {
    /**
     * Uploads the pending data; false when a server issue stopped the pass.
     */
    fun upload(dataStore: DataStore, environmentState: EnvironmentState): Boolean

    interface Factory {
        fun build(infoBuilder: ContextInfoProvider, baseUri: URI): Uploader
    }
}
