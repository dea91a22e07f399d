/*
 * Address, message text and expiry of a challenge to be signed.
 */
package dev.ixvalia.seekerbound.wallet

class WalletChallenge(
    val address: String,
    val message: String,
    val expires: Long
)
