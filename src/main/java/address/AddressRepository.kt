/*
 * Loads the address field layout for every country once, in the background, and serves lookups
 * that suspend until that load has published its map.
 */
package address

import android.content.res.Resources
import elements.AddressField
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddressRepository(resources: Resources, private val workContext: CoroutineContext) :
    AddressDataSource(resources) {
    /**
     * replay = 1 keeps the loaded map, so every later first() returns it at once instead of
     * waiting for a new emission.
     */
    private val addresses = MutableSharedFlow<Map<String, List<AddressField>>>(replay = 1)
    /**
     * Starts at construction; if mapping any country yields null, requireNotNull fails the load
     * and no map is emitted.
     */
    private val loadJob = CoroutineScope(workContext).launch {
        addresses.emit(
            loadAddresses().entries.associate { it.key to requireNotNull(AddressMapper.toAddressList(it.value, it.key)) }
                .toMutableMap()
        )
    }

    // Falls back to the "ZZ" entry when the country is missing or unknown.
    suspend fun get(countryCode: String?) = withContext(workContext) {
        return@withContext countryCode?.let { addresses.first()[it] } ?: addresses.first()["ZZ"]
    }
}
