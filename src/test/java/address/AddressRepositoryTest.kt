/*
 * Checks that AddressRepository gives each country's address fields in order, that an unknown or
 * null country gets the ZZ fallback list with only the street required, and that AddressMapper
 * gives null for input it cannot read. Runs under Robolectric so the repository can read the test
 * application's resources.
 */
package address

import elements.AddressField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddressRepositoryTest {
    /**
     * Built over the test application's resources, with Dispatchers.IO passed as its dispatcher.
     */
    private val repository = AddressRepository(RuntimeEnvironment.getApplication().resources, Dispatchers.IO)

    @Test
    fun countriesGiveTheirFieldsInOrder() = runBlocking {
        assertEquals(
            listOf("street_address", "city", "state", "postal_code"),
            repository.get("US")?.map { it.name }
        )
        assertEquals(
            listOf("street_address", "postal_code", "city"),
            repository.get("DE")?.map { it.name }
        )
    }

    @Test
    fun unknownOrMissingCountriesFallBackToZz() = runBlocking {
        val fallback = listOf(
            AddressField("street_address", true),
            AddressField("city", false),
            AddressField("postal_code", false)
        )
        assertEquals(fallback, repository.get("XX"))
        // A null country code gets the same fallback list as an unknown code.
        assertEquals(fallback, repository.get(null))
    }

    @Test
    fun entriesThatAreNotUnderstoodMapToNull() {
        assertNull(AddressMapper.toAddressList("street", "US"))
        // A plain string above, and here an array whose only entry has just a name, both map to
        // null.
        assertNull(AddressMapper.toAddressList(JSONArray("""[{"name": "city"}]"""), "US"))
    }
}
