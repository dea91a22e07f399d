/*
 * A single-slot handoff of one wallet request result between threads, with all state under one
 * lock. reserve claims the slot, complete stores the value, and take hands it over once.
 */
package dev.ixvalia.seekerbound.wallet

class WalletOperations {
    private val lock = Any()
    private var pending: Int? = null
    private var result: String? = null
    private var resultId: Int? = null
    private var cancelled = false
    private var closed = false

    fun reserve(id: Int): Boolean = synchronized(lock) {
        // A new id is refused while a request is pending or a result is still unclaimed.
        if (closed || id <= 0 || pending != null || resultId != null) return false
        pending = id; cancelled = false; return true
    }

    fun active(id: Int): Boolean = synchronized(lock) { !closed && pending == id && !cancelled }

    fun complete(id: Int, value: String): Boolean = synchronized(lock) {
        if (pending != id) return false
        pending = null
        // A cancelled or closed request is dropped here, and the cancelled flag is reset for the
        // next reservation.
        if (closed || cancelled) { cancelled = false; return false }
        resultId = id; result = value; return true
    }

    fun ready(id: Int): Boolean = synchronized(lock) { resultId == id }
    fun take(id: Int): String? = synchronized(lock) {
        if (resultId != id) return null
        return result.also { resultId = null; result = null }
    }

    fun cancel(id: Int): Boolean = synchronized(lock) {
        if (pending == id) { pending = null; cancelled = true; return true }
        // Cancelling after completion discards the stored result.
        if (resultId == id) { resultId = null; result = null; return true }
        return false
    }

    fun pendingCount(): Int = synchronized(lock) { if (pending == null) 0 else 1 }
    fun resultCount(): Int = synchronized(lock) { if (resultId == null) 0 else 1 }
    /**
     * Closing is permanent: reserve always fails afterwards.
     */
    fun close(): Unit = synchronized(lock) { closed = true; pending = null; resultId = null; result = null; cancelled = true }
}
