package elements

/**
 * One field of a country's address form.
 */
data class AddressField(val name: String, val required: Boolean)
