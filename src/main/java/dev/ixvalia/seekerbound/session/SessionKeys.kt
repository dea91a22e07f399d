package dev.ixvalia.seekerbound.session

import javax.crypto.SecretKey

/** Device-bound AES-GCM key operations; implementations must never export key material. */
internal interface SessionKeys {
    /**
     * Returns null when no key exists; after delete, stored ciphertext can no longer be decrypted.
     */
    fun existing(): SecretKey?

    fun create(): SecretKey

    fun delete()
}
