/*
 * Wraps one Android Keystore entry named by alias. existing looks the key up, create generates a
 * 256-bit AES key that can only encrypt and decrypt with GCM and no padding, and delete removes
 * the entry. Each use of store fetches and loads a fresh KeyStore instance.
 */
package dev.ixvalia.seekerbound.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Non-exportable, device-bound AES-GCM key operations backed by Android Keystore. */
internal class AndroidSessionKeys(private val alias: String) : SessionKeys {
    private val store: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun existing(): SecretKey? = store.getKey(alias, null) as? SecretKey

    override fun create(): SecretKey {
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    override fun delete() {
        store.deleteEntry(alias)
    }
}
