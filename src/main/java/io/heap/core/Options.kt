/*
 * Recording settings compared by value; the default uploadInterval of 15.0 becomes a 15,000 ms
 * pause between upload passes in PeriodicUploadCoordinator.
 */
package io.heap.core

import java.net.URI

/**
 * Recording options. uploadInterval is in seconds.
 */
data class Options(
    val baseUrl: URI = defaultBaseUrl,
    val uploadInterval: Double = 15.0,
    val captureAdvertiserId: Boolean = false,
    val disableInteractionTextCapture: Boolean = false,
    val startSessionImmediately: Boolean = false
) {
    companion object {
        // A placeholder that resolves nowhere: apps set baseUrl to their capture server.
        val defaultBaseUrl: URI = URI("https://capture.invalid/")
    }
}
