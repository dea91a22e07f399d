/*
 * Status of a vault call; invalid and unavailable report ok as false.
 */
package dev.ixvalia.seekerbound.session

class VaultResult(
    val status: String,
    val session: StoredSession? = null
) {
    val ok: Boolean
        get() = status in setOf("saved", "restored", "empty", "cleared", "expired")
}
