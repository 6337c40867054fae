/*
 * Reads the bundled address resource as one JSON object and returns its top-level entries
 * unparsed, for AddressMapper to check one at a time.
 */
package address

import android.content.res.Resources
import org.json.JSONObject
import resources.R

/**
 * Reads each country's raw address fields from the bundled data file.
 */
open class AddressDataSource(private val resources: Resources) {
    fun loadAddresses(): Map<String, Any> {
        // Malformed JSON makes the JSONObject constructor throw.
        val json = JSONObject(resources.openRawResource(R.raw.addresses).bufferedReader().use { it.readText() })
        return json.keys().asSequence().associateWith { json.get(it) }
    }
}
