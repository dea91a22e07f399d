/*
 * Keeps one session cookie and its expiry in a blob encrypted with AES-GCM, using a key from
 * SessionKeys. save serializes the expiry and cookie, encrypts them with associated data bound to
 * the scope, and writes the version, IV and ciphertext. restore reverses these steps and rechecks
 * every rule. The save and restore failure paths call clear, which deletes both the blob and the
 * key, so a bad record does not linger.
 */
package dev.ixvalia.seekerbound.session

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class SessionVault(
    private val keys: SessionKeys,
    private val blob: SessionBlob,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val scope: String = ORIGIN
) {
    // These checks run before any encryption. With MAX_AGE_SECONDS at 2,592,000, an expiry 60 s
    // ahead passes, while an expiry equal to now gives an age of 0 and is refused.
    fun save(cookie: String, expiresAt: Long): VaultResult {
        val age = expiresAt - now()
        if (scope != ORIGIN || !validCookie(cookie) || age !in 1..MAX_AGE_SECONDS) {
            clear(); return VaultResult("invalid")
        }
        var plain = ByteArray(0)
        return try {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { output -> output.writeLong(expiresAt); output.writeUTF(cookie) }
            plain = bytes.toByteArray()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher generates its own. Reusing an existing key means a
            // later restore can still decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, keys.existing() ?: keys.create())
            cipher.updateAAD(aad)
            val encrypted = cipher.doFinal(plain)
            require(cipher.iv.size == IV_BYTES)
            // Stored layout: version byte, GCM IV, ciphertext with tag.
            blob.write(byteArrayOf(VERSION) + cipher.iv + encrypted)
            VaultResult("saved")
        } catch (_: Exception) { clear(); VaultResult("unavailable") }
        finally { plain.fill(0) }
    }

    fun restore(): VaultResult {
        var plainBytes = ByteArray(0)
        return try {
            // A missing blob is reported as empty. The return skips the catch, so nothing is
            // cleared.
            val bytes = blob.read() ?: return VaultResult("empty")
            require(scope == ORIGIN)
            require(bytes.size in 30..MAX_BLOB_BYTES && bytes[0] == VERSION)
            val key = keys.existing() ?: error("missing-key")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes.copyOfRange(1, 1 + IV_BYTES)))
            cipher.updateAAD(aad)
            plainBytes = cipher.doFinal(bytes.copyOfRange(1 + IV_BYTES, bytes.size))
            val input = DataInputStream(ByteArrayInputStream(plainBytes))
            val expiresAt = input.readLong(); val cookie = input.readUTF()
            // Trailing bytes after the cookie make the record invalid.
            require(input.available() == 0 && validCookie(cookie))
            if (expiresAt <= now()) { clear(); return VaultResult("expired") }
            // An expiry further ahead than the maximum age counts as a failure, so moving the
            // clock back cannot stretch a session.
            require(expiresAt - now() <= MAX_AGE_SECONDS)
            VaultResult("restored", StoredSession(cookie, expiresAt))
        } catch (_: Exception) { clear(); VaultResult("unavailable") } finally { plainBytes.fill(0) }
    }

    fun clear(): VaultResult {
        var failed = false
        // Both deletions are attempted even if the first one throws.
        try { blob.delete() } catch (_: Exception) { failed = true }
        try { keys.delete() } catch (_: Exception) { failed = true }
        return if (failed) VaultResult("unavailable") else VaultResult("cleared")
    }

    // Because the scope is in the associated data, a blob written under one scope fails
    // authentication under another.
    private val aad get() = "seekerbound.secure-session.v1\u0000$scope".toByteArray(Charsets.UTF_8)

    companion object {
        const val ORIGIN = "https://app.example"
        const val MAX_AGE_SECONDS = 30L * 24 * 60 * 60
        const val MAX_BLOB_BYTES = 8 * 1024
        private const val VERSION: Byte = 1
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private val COOKIE = Regex("__Host-anidraft_session=[A-Za-z0-9%._~-]{1,4096}")
        fun validCookie(value: String) = COOKIE.matches(value)
    }
}
