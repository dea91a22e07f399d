/*
 * Holds a restored cookie and its expiry; toString keeps both out of logs.
 */
package dev.ixvalia.seekerbound.session

class StoredSession(
    val cookie: String,
    val expiresAt: Long
) {
    override fun toString(): String = "StoredSession(<redacted>)"
}
