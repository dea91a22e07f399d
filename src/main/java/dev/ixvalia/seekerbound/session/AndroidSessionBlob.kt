/*
 * Stores one encrypted session blob in the app's no-backup directory through AtomicFile, so a
 * write either replaces the whole previous content or leaves it untouched. read returns null when
 * no file exists, otherwise the stored bytes up to SessionVault.MAX_BLOB_BYTES, and fails when the
 * file is larger.
 */
package dev.ixvalia.seekerbound.session

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

/** Atomic file storage for ciphertext only, in Android's no-backup directory. */
internal class AndroidSessionBlob(context: Context, name: String) : SessionBlob {
    private val file = AtomicFile(File(context.noBackupFilesDir, name))

    override fun read(): ByteArray? {
        val stream = try {
            file.openRead()
        } catch (error: FileNotFoundException) {
            return null
        }
        return stream.use { input ->
            // One extra byte so an oversized blob is detected instead of silently truncated.
            val maxBytes = SessionVault.MAX_BLOB_BYTES + 1
            val buffer = ByteArray(maxBytes)
            var offset = 0
            while (offset < maxBytes) {
                val count = input.read(buffer, offset, maxBytes - offset)
                if (count < 0) break
                offset += count
            }

            // Reaching MAX_BLOB_BYTES + 1 bytes means the file holds more than the cap, so this
            // throws IllegalArgumentException instead of returning a truncated blob.
            require(offset <= SessionVault.MAX_BLOB_BYTES)
            buffer.copyOf(offset)
        }
    }

    override fun write(ciphertext: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(ciphertext)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial new file, so the previous blob stays readable, and
            // the original error is rethrown to the caller.
            file.failWrite(output)
            throw error
        }
    }

    override fun delete() {
        file.delete()
        // Throws IllegalStateException if the base file survived deletion.
        check(!file.baseFile.exists())
    }
}
