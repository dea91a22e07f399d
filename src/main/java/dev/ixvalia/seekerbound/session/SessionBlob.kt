/*
 * Contract for reading, replacing and removing one ciphertext blob.
 */
package dev.ixvalia.seekerbound.session

internal interface SessionBlob {
    fun read(): ByteArray?

    fun write(ciphertext: ByteArray)

    fun delete()
}
