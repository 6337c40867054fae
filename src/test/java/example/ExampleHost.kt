/*
 * Runs a sample app against a local capture server: it starts recording, identifies, tracks two
 * events and adds user properties through the public API, then makes similar calls through
 * BelneTia's invokeMethod. It polls the server until the bridged event has been uploaded, waits a
 * little longer, then prints each accepted POST with a readable summary of its message.
 */
package example

import capture.CaptureServer
import com.google.protobuf.MessageLite
import heap.bridge.BelneTia
import heap.bridge.BridgeException
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.Value
import io.heap.core.common.proto.IdentifyProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.UserPropertiesProtos.UserProperties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An example host app, run under Robolectric by the README's example command. It records into
 * the capture stand-in and prints what the stand-in accepted.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = CaptureServer()

        // The app's part.
        Heap.startRecording(app, "example-env", Options(baseUrl = server.baseUrl, uploadInterval = 1.0))
        Heap.identify("jane@example.com")
        Heap.track("Signed up", mapOf("plan" to "pro"))
        Heap.track("Opened dashboard", mapOf("widgets" to 3))
        Heap.addUserProperties(mapOf("team" to "blue", "role" to "admin"))

        // A bridged host's part.
        val bridge = BelneTia(app)
        bridge.invokeMethod("addEventProperties", mapOf("properties" to mapOf("host" to "bridged")))
        bridge.invokeMethod("track", mapOf("event" to "Tapped button", "properties" to mapOf("button" to "ok")))
        // userId and identity take no arguments, so they get an empty map.
        println("bridge userId: " + bridge.invokeMethod("userId", emptyMap()))
        println("bridge identity: " + bridge.invokeMethod("identity", emptyMap()))
        // An empty identity is refused by the bridge with BridgeException, which is caught and
        // reported.
        try {
            bridge.invokeMethod("identify", mapOf("identity" to ""))
        } catch (e: BridgeException) {
            println("bridge identify with an empty identity: rejected with BridgeException")
        }

        // Wait for the uploads of the three events and the user's properties.
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 100 ms, for up to 15 000 ms, until some accepted batch contains the bridged
        // event, which was tracked last.
        while (System.currentTimeMillis() < deadline &&
            server.accepted.toList().count { (it.second as? MessageBatch)?.messagesList?.any { m -> m.event.custom.name == "Tapped button" } == true } == 0
        ) {
            Thread.sleep(100)
        }
        // The extra 1500 ms gives uploads other than that batch time to arrive before printing.
        Thread.sleep(1500)
        for ((path, message) in server.accepted.toList()) {
            println("accepted POST $path\n" + describe(message))
        }
        server.stop()
    }

    /**
     * One line per message in a batch, naming user and session and saying whether it is a session
     * start, an app version change or a custom event with its properties and the event properties.
     */
    private fun describe(message: MessageLite): String = when (message) {
        is MessageBatch -> message.messagesList.joinToString("\n") {
            "  user ${it.userId}, session ${it.sessionInfo.id}: " + when {
                it.hasSession() -> "session start"
                it.event.hasVersionChange() -> "app version ${it.event.versionChange.currentVersion.version}"
                else -> "event \"${it.event.custom.name}\" ${text(it.event.custom.propertiesMap)}, " +
                    "event properties ${text(it.propertiesMap)}"
            }
        }
        is UserIdentification -> "  user ${message.userId} is identified as ${message.identity}"
        is UserProperties -> "  user ${message.userId}, user properties ${text(message.propertiesMap)}"
        else -> message.toString()
    }

    /**
     * Reduces each Value to its string field for printing.
     */
    private fun text(properties: Map<String, Value>) = properties.mapValues { it.value.string }.toString()
}
