package dev.ixvalia.seekerbound.wallet

/**
 * Checks that bytes hold one Solana transaction in its wire format, legacy or version 0, paid for
 * by the linked wallet.
 */
object WalletTransaction {
    private const val MAX_BYTES = 1232

    fun valid(transaction: ByteArray, feePayer: ByteArray): Boolean = try {
        transaction.size <= MAX_BYTES && parse(Reader(transaction), feePayer)
    } catch (_: IndexOutOfBoundsException) { false }

    private fun parse(reader: Reader, feePayer: ByteArray): Boolean {
        val signatures = reader.length()
        reader.skip(64 * signatures)
        // A set high bit marks a versioned message; only version 0 is known.
        val versioned = reader.peek() and 0x80 != 0
        if (versioned && reader.byte() != 0x80) return false
        val required = reader.byte()
        val readonlySigned = reader.byte()
        val readonlyUnsigned = reader.byte()
        val keys = reader.length()
        if (required != signatures || required == 0 || required > keys ||
            readonlySigned >= required || readonlyUnsigned > keys - required
        ) return false
        if (!reader.take(32).contentEquals(feePayer)) return false
        reader.skip(32 * (keys - 1) + 32)
        var program = 0
        var account = 0
        repeat(reader.length()) {
            program = maxOf(program, reader.byte() + 1)
            repeat(reader.length()) { account = maxOf(account, reader.byte() + 1) }
            reader.skip(reader.length())
        }
        var loaded = 0
        if (versioned) {
            repeat(reader.length()) {
                reader.skip(32)
                repeat(2) {
                    val count = reader.length()
                    reader.skip(count)
                    loaded += count
                }
            }
        }
        return reader.done() && program <= keys && account <= keys + loaded
    }

    private class Reader(private val bytes: ByteArray) {
        private var position = 0

        fun peek(): Int = bytes[position].toInt() and 0xff
        fun byte(): Int = peek().also { position++ }
        fun done() = position == bytes.size

        fun skip(count: Int) {
            if (count < 0 || count > bytes.size - position) throw IndexOutOfBoundsException()
            position += count
        }

        fun take(count: Int): ByteArray = bytes.copyOfRange(position, position + count).also { skip(count) }

        /** A compact-u16: seven bits a byte, at most three bytes, in its shortest form. */
        fun length(): Int {
            var value = 0
            for (shift in 0..14 step 7) {
                val part = byte()
                value = value or ((part and 0x7f) shl shift)
                if (part and 0x80 == 0) {
                    if ((part == 0 && shift > 0) || value > 0xffff) throw IndexOutOfBoundsException()
                    return value
                }
            }
            throw IndexOutOfBoundsException()
        }
    }
}
