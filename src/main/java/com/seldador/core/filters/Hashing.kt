package com.seldador.core.filters

/**
 * A tiny 64-bit hash used by the Bloom filter.
 *
 * Algorithm: FNV-1a (64-bit) over the UTF-8 bytes, followed by the SplitMix64
 * finalizer to improve avalanche. All arithmetic is unsigned and wraps around.
 */
object Hashing {

    /**
     * Serialized filters store only bits, so changing any seed, constant or step here makes
     * previously written filters give false negatives. digest shifts with h1 as well.
     */
    internal const val FNV_PRIME: ULong = 0x100000001B3uL

    // FNV-1a 64-bit offset basis, seed of the first base hash.
    internal const val FNV_OFFSET_A: ULong = 0xCBF29CE484222325uL

    // Seed of the second base hash.
    private const val FNV_OFFSET_B: ULong = 0x9E3779B97F4A7C15uL

    /** Compute SplitMix64 finalizer over [x]. */
    fun mix(x: ULong): ULong {
        var z = x + 0x9E3779B97F4A7C15uL
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        z = z xor (z shr 31)
        return z
    }

    /** Raw FNV-1a over bytes (no finalizer). */
    private fun fnv1a(bytes: ByteArray, seed: ULong): ULong {
        var h = seed
        for (b in bytes) {
            // toUByte avoids sign-extending bytes of 0x80 and above, which UTF-8 produces for
            // non-ASCII text.
            h = h xor b.toUByte().toULong()
            h *= FNV_PRIME
        }
        return h
    }

    /** First base hash. */
    fun h1(bytes: ByteArray): ULong = mix(fnv1a(bytes, FNV_OFFSET_A))

    /** Second base hash, independently seeded. */
    fun h2(bytes: ByteArray): ULong = mix(fnv1a(bytes, FNV_OFFSET_B) xor 0xD6E8FEB86659FD93uL)

    /** Convenience overloads that hash a UTF-8 string. */
    fun h1(s: String): ULong = h1(s.encodeToByteArray())
    /**
     * Both overloads hash UTF-8, as BloomFilter.contains(String) does, so a string and its encoded
     * bytes probe the same bits.
     */
    fun h2(s: String): ULong = h2(s.encodeToByteArray())

    /** Stable 64-bit digest of a string. */
    fun digest(s: String): ULong = h1(s)
}
