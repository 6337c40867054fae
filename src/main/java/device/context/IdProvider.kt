/*
 * Makes a new random UUID string, 36 characters with hyphens, on each call.
 */
package device.context

import java.util.UUID

object IdProvider {
    fun newId(): String = UUID.randomUUID().toString()
}
