/*
 * Declares a store that saves environment state and loads it back by ID; its Provider builds a
 * store when asked.
 */
package storage

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * Keeps each environment's state between runs, by environment ID.
 */
interface StateStoreService {
    fun save(environment: EnvironmentState)

    fun load(environmentId: String): EnvironmentState?

    fun interface Provider {
        fun create(): StateStoreService
    }
}
