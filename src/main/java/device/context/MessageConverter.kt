/*
 * Converts dates and property maps into the protobuf values that outgoing messages hold.
 */
package device.context

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.Value
import java.util.Date

object MessageConverter {
    /**
     * floorDiv and floorMod keep nanos between 0 and 999,999,999 even before 1970: 1,500 ms gives
     * 1 s and 500,000,000 ns, and -1 ms gives -1 s and 999,000,000 ns.
     */
    @JvmStatic
    fun toTimestamp(builder: Timestamp.Builder, date: Date): Timestamp =
        builder.setSeconds(Math.floorDiv(date.time, 1000L))
            .setNanos(Math.floorMod(date.time, 1000L).toInt() * 1_000_000)
            .build()

    @JvmStatic
    fun withCurrentTime(builder: Timestamp.Builder): Timestamp = toTimestamp(builder, Date())

    fun shift(date: Date, milliseconds: Long) = Date(date.time + milliseconds)

    // Null values are dropped; the others become their string form.
    fun sanitizeProperties(properties: Map<String, Any?>): Map<String, String> =
        properties.entries.filter { it.value != null }.associate { it.key to it.value.toString() }

    /**
     * Every value becomes a string Value; the entry point runs raw properties through
     * sanitizeProperties first.
     */
    @JvmStatic
    fun toPropertyMap(properties: Map<String, String>): Map<String, Value> =
        properties.mapValues { Value.newBuilder().setString(it.value).build() }
}
