package dev.ixvalia.seekerbound.wallet

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object WalletLinkProof {
    fun validChallenge(challenge: WalletChallenge, publicKey: ByteArray, now: Long): Boolean {
        val lines = challenge.message.split('\n')
        // A link message needs exactly 7 lines. It is rebuilt as the 6-line sign-in message, with
        // the Account line dropped, and checked by WalletProof.
        val expectedPrefix = if (lines.size == 7 && lines[0] == "Seekerbound wallet link") {
            listOf("Seekerbound wallet sign in", lines[1]) + lines.drop(3)
        } else return false
        // The account must be a lowercase hyphenated UUID.
        if (!Regex("Account: [a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(lines[2])) return false
        return WalletProof.validChallenge(WalletChallenge(challenge.address, expectedPrefix.joinToString("\n"), challenge.expires), publicKey, now)
    }

    fun validSignature(challenge: WalletChallenge, publicKey: ByteArray, address: ByteArray, message: ByteArray, signature: ByteArray, now: Long): Boolean {
        // The address must equal the key bytes, the message must be the exact UTF-8 of the
        // challenge, and an Ed25519 signature is 64 bytes.
        if (!(validChallenge(challenge, publicKey, now) && address.contentEquals(publicKey) &&
                message.contentEquals(challenge.message.toByteArray(Charsets.UTF_8)) && signature.size == 64)) return false
        return try {
            val signer = Ed25519Signer()
            // Malformed key bytes throw here, which yields false.
            signer.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            signer.update(message, 0, message.size)
            signer.verifySignature(signature)
        } catch (_: Exception) { false }
    }
}
