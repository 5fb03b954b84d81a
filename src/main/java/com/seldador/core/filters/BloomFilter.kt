package com.seldador.core.filters

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Immutable Bloom filter over a fixed bit array of [bitCount] bits probed with
 * [hashCount] hash functions.
 */
class BloomFilter internal constructor(
    private val bits: LongArray,
    val bitCount: Long,
    val hashCount: Int,
    val insertedCount: Long,
) {
    init {
        require(bitCount > 0) { "bitCount must be positive" }
        require(hashCount in 1..64) { "hashCount out of range: $hashCount" }
        // The array may be longer than needed. Only the first ceil(bitCount / 64) words are ever
        // indexed; for example, 100 bits use 2 words.
        require(bits.size >= ((bitCount + 63) / 64)) { "backing array too small for $bitCount bits" }
    }

    /** Size of the backing bit array in bytes. */
    val sizeBytes: Long get() = bits.size.toLong() * 8

    /**
     * Returns true if [value] is *possibly* present (Bloom filters can yield false
     * positives but never false negatives for inserted values).
     */
    operator fun contains(value: String): Boolean = contains(value.encodeToByteArray())

    operator fun contains(value: ByteArray): Boolean {
        // ULong.toLong keeps the bit pattern, so large hashes become negative here. The unsigned
        // remainder below reads them back as unsigned.
        val h1 = Hashing.h1(value).toLong()
        val h2 = Hashing.h2(value).toLong()
        var combined = h1
        for (i in 0 until hashCount) {
            // Unsigned mod to map into [0, bitCount).
            val idx = java.lang.Long.remainderUnsigned(combined, bitCount)
            if (!getBit(idx)) return false
            // Double hashing: probe i is h1 + i * h2, wrapping mod 2^64. Builder.add must produce
            // the identical sequence, or inserted values would test absent.
            combined += h2
        }
        return true
    }

    private fun getBit(index: Long): Boolean {
        // The index is below bitCount, so the word stays inside the array size checked in init.
        val word = (index ushr 6).toInt()
        val bit = (index and 63).toInt()
        return (bits[word] ushr bit) and 1L == 1L
    }

    /** Fraction of bits set. */
    fun fillRatio(): Double {
        var set = 0L
        for (w in bits) set += w.countOneBits()
        // This divides by bitCount, not by the padded word capacity; for example, 1000 set bits
        // out of 8000 gives 0.125.
        return set.toDouble() / bitCount
    }

    /** Estimated false-positive rate given the observed fill ratio. */
    fun estimatedFalsePositiveRate(): Double {
        // Each of the k probes lands on a set bit with probability fill, so the rate is fill^k;
        // fill 0.5 with k = 7 gives about 0.0078.
        val fill = fillRatio()
        var p = 1.0
        repeat(hashCount) { p *= fill }
        return p
    }

    companion object {
        const val MAGIC = "MUB1"
        const val HEADER_BYTES = 40

        /** Current on-disk format version. */
        private const val FORMAT_VERSION = 1

        private val LN2 = ln(2.0)
        private val LN2_SQUARED = LN2 * LN2

        /** Optimal bit count m = -n * ln(p) / ln(2)^2 for [n] items at rate [p]. */
        fun optimalBitCount(n: Long, p: Double): Long {
            require(n > 0) { "n must be positive" }
            require(p > 0.0 && p < 1.0) { "p must be in (0,1)" }
            // For n = 1000 and p = 0.01: 1000 * 4.605 / 0.4805 ≈ 9585.06, rounded up to 9586 bits.
            return ceil(-(n.toDouble()) * ln(p) / LN2_SQUARED).roundToLong()
        }

        /** Optimal hash count k = m/n * ln(2). */
        fun optimalHashCount(m: Long, n: Long): Int {
            require(n > 0) { "n must be positive" }
            // Continuing that example, 9586 / 1000 * 0.693 ≈ 6.64, which rounds to 7. The result
            // is clamped to the 1..64 range the constructor accepts.
            return ((m.toDouble() / n) * LN2).roundToInt().coerceIn(1, 64)
        }

        /** Build a Builder sized for [n] items at false-positive rate [p]. */
        fun create(n: Long, p: Double): Builder {
            val m = optimalBitCount(n, p)
            val k = optimalHashCount(m, n)
            return Builder(m, k)
        }

        /**
         * Parse a serialized filter. Throws [IllegalArgumentException] if the bytes
         * are truncated, have a bad magic/version, or fail the integrity checksum.
         */
        fun parse(bytes: ByteArray, verifyChecksum: Boolean = true): BloomFilter {
            // Header, little-endian: magic 0..3, version 4..7, hashCount 8..11, reserved 12..15,
            // bitCount 16..23, inserted 24..31, checksum 32..39. Bit words start at 40.
            require(bytes.size >= HEADER_BYTES) { "truncated bloom filter: ${bytes.size} bytes" }
            val magic = bytes.decodeToString(0, 4)
            require(magic == MAGIC) { "bad magic '$magic', expected '$MAGIC'" }

            val version = readInt(bytes, 4)
            require(version == FORMAT_VERSION) { "unsupported bloom format version $version" }

            // Not range-checked here; the constructor's init rejects values outside 1..64 with the
            // same IllegalArgumentException.
            val hashCount = readInt(bytes, 8)
            // byte 12..15 are reserved
            val bitCount = readLong(bytes, 16)
            val inserted = readLong(bytes, 24)
            val checksum = readLong(bytes, 32)

            // The 2^36 cap keeps the word count at most 2^30, so it fits the Int below.
            require(bitCount in 1..(1L shl 36)) { "implausible bloom bitCount $bitCount" }
            val words = ((bitCount + 63) / 64).toInt()
            val expected = HEADER_BYTES + words.toLong() * 8
            // Any bytes past the bit words are ignored.
            require(bytes.size >= expected) {
                "truncated bloom filter: have ${bytes.size} bytes, need $expected"
            }

            val bits = LongArray(words)
            for (i in 0 until words) {
                bits[i] = readLong(bytes, HEADER_BYTES + i * 8)
            }

            // With verification off, any bit content is accepted as read.
            if (verifyChecksum) {
                val actual = checksumOf(bits)
                require(actual == checksum) {
                    "bloom filter is corrupt: checksum ${actual.toULong().toString(16)} != ${checksum.toULong().toString(16)}"
                }
            }
            return BloomFilter(bits, bitCount, hashCount, inserted)
        }

        /** Simple 64-bit checksum (FNV-1a) over the bytes of the bit array. */
        internal fun checksumOf(bits: LongArray): Long {
            // Starts from the FNV-1a 64-bit offset basis.
            var h = Hashing.FNV_OFFSET_A.toLong()
            for (w in bits) {
                // Bytes are consumed low byte first, the order writeLong stores them, so this
                // equals FNV-1a over the serialized bit region.
                var x = w
                for (i in 0 until 8) {
                    h = h xor (x and 0xFF)
                    h *= Hashing.FNV_PRIME.toLong()
                    x = x ushr 8
                }
            }
            return h
        }

        private fun readInt(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xFF) or
                ((b[at + 1].toInt() and 0xFF) shl 8) or
                ((b[at + 2].toInt() and 0xFF) shl 16) or
                ((b[at + 3].toInt() and 0xFF) shl 24)

        private fun readLong(b: ByteArray, at: Int): Long {
            var v = 0L
            // Walks from the highest byte down, so the byte at [at] ends up least significant.
            for (i in 7 downTo 0) v = (v shl 8) or (b[at + i].toLong() and 0xFF)
            return v
        }
    }

    /**
     * Mutable builder for a [BloomFilter].
     *
     * Insertion uses the same double hashing as queries.
     */
    class Builder(private val bitCount: Long, private val hashCount: Int) {
        private val bits = LongArray(((bitCount + 63) / 64).toInt())
        private var inserted = 0L

        fun add(value: String): Builder = add(value.encodeToByteArray())

        fun add(value: ByteArray): Builder {
            val h1 = Hashing.h1(value).toLong()
            val h2 = Hashing.h2(value).toLong()
            var combined = h1
            for (i in 0 until hashCount) {
                val idx = java.lang.Long.remainderUnsigned(combined, bitCount)
                bits[(idx ushr 6).toInt()] =
                    bits[(idx ushr 6).toInt()] or (1L shl (idx and 63).toInt())
                combined += h2
            }
            inserted++
            return this
        }

        /**
         * Passes a copy of this builder's array, so later add calls leave the returned filter as
         * it was.
         */
        fun build(): BloomFilter = BloomFilter(bits.copyOf(), bitCount, hashCount, inserted)

        /** Serialize to a portable byte array. */
        fun serialize(): ByteArray {
            // This layout must match the offsets parse reads.
            val out = ByteArray(HEADER_BYTES + bits.size * 8)
            MAGIC.encodeToByteArray().copyInto(out, 0)
            writeInt(out, 4, FORMAT_VERSION)
            writeInt(out, 8, hashCount)
            writeInt(out, 12, 0)
            writeLong(out, 16, bitCount)
            writeLong(out, 24, inserted)
            writeLong(out, 32, checksumOf(bits))
            for (i in bits.indices) writeLong(out, HEADER_BYTES + i * 8, bits[i])
            return out
        }

        private fun writeInt(b: ByteArray, at: Int, v: Int) {
            for (i in 0 until 4) b[at + i] = ((v ushr (8 * i)) and 0xFF).toByte()
        }

        private fun writeLong(b: ByteArray, at: Int, v: Long) {
            for (i in 0 until 8) b[at + i] = ((v ushr (8 * i)) and 0xFF).toByte()
        }
    }
}
