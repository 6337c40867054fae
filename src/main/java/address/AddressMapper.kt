/*
 * Turns one country's raw address entry into AddressField values, all or nothing, and logs a
 * warning with the country code when the entry has the wrong shape.
 */
package address

import elements.AddressField
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject

object AddressMapper {
    /**
     * The fields of a country's raw entry, in order, or null when the entry is not an array of
     * objects that each have a name and whether the field is required.
     */
    fun toAddressList(raw: Any?, countryCode: String): List<AddressField>? {
        val fields = (raw as? JSONArray)?.let { array ->
            (0 until array.length()).map { index ->
                val field = array.opt(index) as? JSONObject
                val name = field?.opt("name") as? String
                val required = field?.opt("required") as? Boolean
                // One bad element makes the whole result null rather than being skipped: an
                // element whose required is the string "true" fails the Boolean cast.
                if (name == null || required == null) return@let null
                AddressField(name, required)
            }
        }
        // A country absent from the data, whose raw value is null, also warns.
        if (fields == null) Logger.warn("The address fields of $countryCode could not be read.")
        return fields
    }
}
