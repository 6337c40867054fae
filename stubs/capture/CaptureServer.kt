// Stand-in for the capture server, not the real one: a small HTTP server on the loopback address.
// It takes POST /api/capture/v2/track, /identify and /add_user_properties, decodes each body with
// the project's messages, answers 200, or 400 for a body it cannot decode or that lacks an env or
// user id, and keeps what it accepted. The port is a setting; 0 takes a free one.
package capture

import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.MessageLite
import com.sun.net.httpserver.HttpServer
import io.heap.core.common.proto.IdentifyProtos.UserIdentification
import io.heap.core.common.proto.TrackProtos.MessageBatch
import io.heap.core.common.proto.UserPropertiesProtos.UserProperties
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections

class CaptureServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    // Each accepted request as its path and decoded body, in the order they came.
    val accepted: MutableList<Pair<String, MessageLite>> = Collections.synchronizedList(mutableListOf())

    val baseUrl: URI
        get() = URI("http", null, server.address.hostString, server.address.port, "/", null, null)

    init {
        route("/api/capture/v2/track") { body ->
            MessageBatch.parseFrom(body).takeIf { batch ->
                batch.messagesList.all { it.envId.isNotEmpty() && it.userId.isNotEmpty() }
            }
        }
        route("/api/capture/v2/identify") { body ->
            UserIdentification.parseFrom(body).takeIf { it.envId.isNotEmpty() && it.userId.isNotEmpty() }
        }
        route("/api/capture/v2/add_user_properties") { body ->
            UserProperties.parseFrom(body).takeIf { it.envId.isNotEmpty() && it.userId.isNotEmpty() }
        }
        server.start()
    }

    private fun route(path: String, decode: (ByteArray) -> MessageLite?) {
        server.createContext(path) { exchange ->
            val message = try {
                decode(exchange.requestBody.readBytes())
            } catch (e: InvalidProtocolBufferException) {
                null
            }
            val status = if (exchange.requestMethod == "POST" && message != null) 200 else 400
            if (status == 200) accepted.add(path to message!!)
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
    }

    fun stop() = server.stop(0)
}
