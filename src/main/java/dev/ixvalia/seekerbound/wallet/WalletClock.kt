/*
 * Estimates server time from a reply's date, taking the worst case upward, then advances it by a
 * monotonic elapsed counter.
 */
package dev.ixvalia.seekerbound.wallet

class WalletClock private constructor(
    private val serverUpperUtc: Long,
    private val receivedElapsed: Long
) {
    fun now(elapsed: Long): Long {
        require(elapsed >= receivedElapsed)
        return Math.addExact(serverUpperUtc, elapsed - receivedElapsed)
    }

    companion object {
        fun fromReply(serverDateUtc: Long, expiresUtc: Long, startedElapsed: Long, receivedElapsed: Long): WalletClock? {
            if (serverDateUtc <= 0L || receivedElapsed < startedElapsed) return null
            val elapsed = receivedElapsed - startedElapsed
            // Rejects a round trip over 45,000 and a challenge lifetime outside 1..301,000, in the
            // same units.
            if (elapsed > 45_000L || expiresUtc - serverDateUtc !in 1L..301_000L) return null
            return try {
                // Upper bound of the server time: date header plus one second of truncation plus round trip.
                val upper = Math.addExact(Math.addExact(serverDateUtc, 1_000L), elapsed)
                // For example, a date of 1,000,000 with a round trip of 2,000 gives an upper bound
                // of 1,003,000. An expiry at or below that yields null.
                if (expiresUtc > upper) WalletClock(upper, receivedElapsed) else null
            } catch (_: ArithmeticException) { null }
        }
    }
}
