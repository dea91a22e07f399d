/*
 * Checks a seven-line link challenge by rebuilding the sign-in message it extends and handing that
 * to WalletProof.
 */
package dev.ixvalia.seekerbound.wallet

object WalletLinkProof {
    fun validChallenge(challenge: WalletChallenge, publicKey: ByteArray, now: Long): Boolean {
        val lines = challenge.message.split('\n')
        val expectedPrefix = if (lines.size == 7 && lines[0] == "Seekerbound wallet link") {
            listOf("Seekerbound wallet sign in", lines[1]) + lines.drop(3)
        } else return false
        if (!Regex("Account: [a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(lines[2])) return false
        return WalletProof.validChallenge(WalletChallenge(challenge.address, expectedPrefix.joinToString("\n"), challenge.expires), publicKey, now)
    }

    fun validSignature(challenge: WalletChallenge, publicKey: ByteArray, address: ByteArray, message: ByteArray, signature: ByteArray, now: Long): Boolean =
        validChallenge(challenge, publicKey, now) && WalletProof.signed(challenge, publicKey, address, message, signature)
}
