/*
 * Helpers for tests of the Heap facade: they reset it between tests, poll for asynchronous
 * results, and read queued messages back from SqliteStore.
 */
package io.heap.core

import io.heap.core.common.proto.TrackProtos.Message
import org.junit.Assert.assertTrue
import storage.SqliteStore

// Stops recording and forgets the facade's engine, so that the next test starts it anew.
fun resetHeap() {
    Heap.stopRecording()
    // The field is static, hence the null receiver; stopRecording runs first so the old engine is
    // stopped before it is dropped.
    Heap::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
}

// Waits up to ten seconds for the facade's background work to meet the condition.
fun eventually(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    // The condition is evaluated once more here, so a timeout fails the test instead of returning
    // quietly.
    assertTrue(condition())
}

/**
 * Reads at most 1000 messages per session across every user and session with pending data, keeping
 * only the message from each pair.
 */
fun SqliteStore.pendingMessages(): List<Message> = getPendingData().flatMap { user ->
    user.sessionIds.flatMap { getPendingMessages(user.environmentId, user.userId, it, 1000).map { it.second } }
}

fun SqliteStore.customEvents(): List<Message> = pendingMessages().filter { it.event.hasCustom() }
