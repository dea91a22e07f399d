/*
 * Tracks each operation id from reservation to result pickup and caps pending plus unread results
 * at limit. complete moves an id from pending to completed unless discard marked it abandoned
 * first, in which case the result is dropped. close empties every collection and refuses all later
 * reservations and completions.
 */
package dev.ixvalia.seekerbound.session

/** Bounded tracking of pending session work and completed JSON results. */
internal class SessionOperations(private val limit: Int = 16) {
    private val lock = Any()
    private val pending = mutableSetOf<Int>()
    private val completed = mutableMapOf<Int, String>()
    private val abandoned = mutableSetOf<Int>()
    private var closed = false

    fun reserve(id: Int): Boolean = synchronized(lock) {
        // With the default limit of 16, a 17th reservation fails while 16 ids are pending or
        // unread. A discarded id that is still running stays in pending and counts until its work
        // completes.
        if (closed || pending.size + completed.size >= limit) {
            false
        } else {
            pending.add(id)
        }
    }

    fun complete(id: Int, result: String): Boolean = synchronized(lock) {
        if (!pending.remove(id) || closed) {
            false
        } else if (abandoned.remove(id)) {
            false
        } else {
            completed[id] = result
            true
        }
    }

    fun ready(id: Int): Boolean = synchronized(lock) { id in completed }

    fun take(id: Int): String? = synchronized(lock) { completed.remove(id) }

    fun discard(id: Int) = synchronized(lock) {
        completed.remove(id)
        // Results not yet produced are marked abandoned so that complete drops them instead of
        // storing a result no one will take.
        if (id in pending) {
            abandoned.add(id)
        }
    }

    fun pendingCount(): Int = synchronized(lock) { pending.size }

    fun close() = synchronized(lock) {
        closed = true
        pending.clear()
        completed.clear()
        abandoned.clear()
    }
}
