/*
 * Sends one protobuf message as a POST body on a new connection per call and returns the HTTP
 * status; RequestInfo only labels the debug log line.
 */
package network

import com.google.protobuf.MessageLite
import java.net.HttpURLConnection
import java.net.URL
import logging.Logger
import model.PendingData

object HttpSender {
    /**
     * POSTs the message's bytes to url and returns the HTTP status.
     */
    fun send(url: URL, message: MessageLite, requestInfo: RequestInfo): Int {
        // Disconnected in finally, even when writing or reading throws.
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-protobuf")
            connection.outputStream.use { message.writeTo(it) }
            // Reading responseCode waits for the reply; 4xx and 5xx statuses are returned rather
            // than thrown, while network failures throw IOException to the caller.
            val status = connection.responseCode
            Logger.debug { "POST $url for user ${requestInfo.userId} of ${requestInfo.environmentId}: $status" }
            return status
        } finally {
            connection.disconnect()
        }
    }

    class RequestInfo(val environmentId: String, val userId: String) {
        companion object {
            fun from(pendingData: PendingData) = RequestInfo(pendingData.environmentId, pendingData.userId)
        }
    }
}
