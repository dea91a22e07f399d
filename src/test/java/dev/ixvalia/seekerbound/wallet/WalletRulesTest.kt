package dev.ixvalia.seekerbound.wallet

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletRulesTest {
    private val secret = Ed25519PrivateKeyParameters(SecureRandom())
    private val key = secret.generatePublicKey().encoded
    private val other = Ed25519PrivateKeyParameters(SecureRandom()).generatePublicKey().encoded
    private val now = 1_800_000_000_000L

    private fun message(key: ByteArray = this.key, issued: Long = now - 1_000, expires: Long = now + 120_000) = listOf(
        "Seekerbound wallet sign in", "Origin: https://wallet-game.example", "Address: ${WalletProof.encodeAddress(key)}",
        "Nonce: a1_B-2", "Issued At: ${Instant.ofEpochMilli(issued)}", "Expires At: ${Instant.ofEpochMilli(expires)}",
    )

    private fun challenge(lines: List<String>, expires: Long = now + 120_000) =
        WalletChallenge(WalletProof.encodeAddress(key), lines.joinToString("\n"), expires)

    private fun sign(bytes: ByteArray, by: Ed25519PrivateKeyParameters = secret) =
        Ed25519Signer().apply { init(true, by); update(bytes, 0, bytes.size) }.generateSignature()

    @Test
    fun addressesRoundTripAndRejectOthers() {
        val zeroLed = ByteArray(32).also { SecureRandom().nextBytes(it); it[0] = 0; it[1] = 0 }
        for (bytes in listOf(key, zeroLed)) assertArrayEquals(bytes, WalletProof.decodeAddress(WalletProof.encodeAddress(bytes)))
        assertEquals("11111111111111111111111111111111", WalletProof.encodeAddress(ByteArray(32)))
        assertNull(WalletProof.decodeAddress(WalletProof.encodeAddress(ByteArray(31) { 7 })))
        assertNull(WalletProof.decodeAddress(WalletProof.encodeAddress(key).replaceRange(3, 4, "0")))
    }

    @Test
    fun challengesMustHaveTheSignInForm() {
        assertTrue(WalletProof.validChallenge(challenge(message()), key, now))
        val refused = listOf(
            challenge(message().dropLast(1)),
            challenge(listOf(0, 1, 2, 4, 3, 5).map(message()::get)),
            challenge(message(key = other)),
            challenge(message(), expires = now + 60_000),
            challenge(message(issued = now - 300_000), expires = now + 120_000),
            challenge(message(issued = now + 1_000)),
        )
        refused.forEach { assertFalse(it.message, WalletProof.validChallenge(it, key, now)) }
        assertFalse(WalletProof.validChallenge(challenge(message()), key, now + 120_000))
    }

    @Test
    fun signaturesMustCoverTheChallengeByTheWallet() {
        val challenge = challenge(message())
        val bytes = challenge.message.toByteArray()
        assertTrue(WalletProof.validSignature(challenge, key, key, bytes, sign(bytes), now))
        val another = bytes + 1
        assertFalse(WalletProof.validSignature(challenge, key, key, another, sign(another), now))
        val byOther = Ed25519PrivateKeyParameters(SecureRandom())
        assertFalse(WalletProof.validSignature(challenge, key, key, bytes, sign(bytes, byOther), now))
    }

    private fun transaction(payer: ByteArray = key, account: Int = 0, version0: Boolean = false) = ByteArrayOutputStream().apply {
        write(1); write(ByteArray(64))
        if (version0) write(0x80)
        write(byteArrayOf(1, 0, 1, 2)); write(payer); write(ByteArray(32) { 9 }); write(ByteArray(32) { 4 })
        write(byteArrayOf(1, 1, 1, account.toByte(), 3, 7, 7, 7))
        if (version0) { write(1); write(ByteArray(32) { 5 }); write(byteArrayOf(1, 0, 0)) }
    }.toByteArray()

    @Test
    fun transactionsMustBeWellFormedAndPaidByTheWallet() {
        assertTrue(WalletTransaction.valid(transaction(), key))
        assertTrue(WalletTransaction.valid(transaction(account = 2, version0 = true), key))
        assertFalse(WalletTransaction.valid(transaction().copyOf(150), key))
        assertFalse(WalletTransaction.valid(transaction() + 0, key))
        assertFalse(WalletTransaction.valid(transaction(account = 2), key))
        assertFalse(WalletTransaction.valid(transaction(payer = other), key))
    }
}
