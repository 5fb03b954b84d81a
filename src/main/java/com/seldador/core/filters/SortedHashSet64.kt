package com.seldador.core.filters

/**
 * A sorted array of 64-bit hashes searched by binary search.
 *
 * Layout on the wire:
 * ```
 *   offset  size  field
 *   ------  ----  --------------------------------------------
 *        0     4  magic  'MUS1'
 *        4     4  version (little-endian)
 *        8     8  entry count n (little-endian)
 *       16     8  checksum over all n hashes (little-endian)
 *       24   8*n  hashes, ascending, UNSIGNED comparison
 * ```
 *
 * The ordering is *unsigned*. A signed/unsigned mistake gives a wrong answer
 * rather than a crash, because digests with bit 63 set sort differently
 * depending on how that bit is read. [Hashing.digest] produces the value; both
 * sides of the comparison must use the same interpretation.
 */
class SortedHashSet64(
    private val digests: LongArray,
    private val index: IntArray,
) {
    /*
     * Bucket directory over the top 16 bits of each digest: `index[b]..index[b+1]`
     * is the half-open range of entries whose top 16 bits equal `b`. Built once
     * at load time (~256 KiB of RAM for any list) so a lookup binary-searches a
     * single bucket instead of the whole array.
     *
     * This is a RAM structure, never a wire-format field: [parse] rebuilds it
     * from the sorted digests.
     */

    val size: Int get() = digests.size

    /** 8 bytes per digest plus 4 bytes per bucket-directory slot. */
    val sizeBytes: Long get() = 8L * digests.size + 4L * index.size

    operator fun contains(value: String): Boolean = containsDigest(Hashing.digest(value))

    fun containsDigest(d: ULong): Boolean {
        // Top 16 bits are the bucket id, mapping to the range of entries sharing that prefix.
        val bucket = (d shr 48).toInt()
        var lo = index[bucket]
        var hi = index[bucket + 1]
        val target = d.toLong()
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            val c = compareUnsigned(digests[mid], target)
            when {
                c < 0 -> lo = mid + 1
                c > 0 -> hi = mid
                else -> return true
            }
        }
        return false
    }

    /**
     * Return the first domain of [DomainNormalizer.parentChain] for [domain]
     * (limited to [maxLabels]) that is present in the set, or `null`.
     */
    fun matchDomain(domain: String, maxLabels: Int = 5): String? {
        for (suffix in DomainNormalizer.parentChain(domain, maxLabels)) {
            if (contains(suffix)) return suffix
        }
        return null
    }

    private fun compareUnsigned(a: Long, b: Long): Int = a.toULong().compareTo(b.toULong())

    companion object {
        const val MAGIC = "MUS1"
        const val HEADER_BYTES = 24
        private const val FORMAT_VERSION = 1

        fun build(values: Collection<String>): SortedHashSet64 {
            val sorted = values.asSequence()
                .map { Hashing.digest(DomainNormalizer.normalize(it)).toLong() }
                .distinct()
                .toMutableList()
                .apply { sortWith { a, b -> a.toULong().compareTo(b.toULong()) } }
                .toLongArray()
            return fromSortedArray(sorted)
        }

        internal fun fromSortedArray(sorted: LongArray): SortedHashSet64 =
            SortedHashSet64(sorted, buildIndex(sorted))

        /** 2^16 buckets: `index[b]` = first entry whose top 16 bits are >= `b`. */
        private fun buildIndex(sorted: LongArray): IntArray {
            val index = IntArray(BUCKETS + 1)
            var pos = 0
            for (b in 0 until BUCKETS) {
                index[b] = pos
                while (pos < sorted.size && (sorted[pos] ushr 48).toInt() == b) pos++
            }
            index[BUCKETS] = sorted.size
            return index
        }

        /**
         * Parse a hash-set blob.
         *
         * @param verifyChecksum when true, the stored checksum must match the
         *   checksum of the parsed digests.
         */
        fun parse(bytes: ByteArray, verifyChecksum: Boolean = true): SortedHashSet64 {
            require(bytes.size >= HEADER_BYTES) { "truncated hash set: ${bytes.size} bytes" }
            val magic = bytes.decodeToString(0, 4)
            require(magic == MAGIC) { "bad magic '$magic', expected '$MAGIC'" }

            val version = bytes.readInt(4)
            require(version == FORMAT_VERSION) { "unsupported hash-set version $version" }

            val count = bytes.readLong(8)
            require(count in 0..Int.MAX_VALUE) { "implausible entry count $count" }
            val checksum = bytes.readLong(16)

            val expected = HEADER_BYTES + 8L * count
            require(bytes.size >= expected) {
                "truncated hash set: have ${bytes.size} bytes, need $expected"
            }

            val digests = LongArray(count.toInt()) { bytes.readLong(HEADER_BYTES + 8 * it) }

            if (verifyChecksum) {
                val actual = BloomFilter.checksumOf(digests)
                require(actual == checksum) { "hash set is corrupt: checksum mismatch" }
            }

            // Ordering is required, not advisory — see class doc.
            for (i in 1 until digests.size) {
                require(digests[i - 1].toULong() < digests[i].toULong()) {
                    "hash set is not strictly sorted at index $i"
                }
            }
            return fromSortedArray(digests)
        }

        fun serialize(set: SortedHashSet64): ByteArray {
            val out = ByteArray(HEADER_BYTES + 8 * set.digests.size)
            MAGIC.encodeToByteArray().copyInto(out)
            out.writeInt(4, FORMAT_VERSION)
            out.writeLong(8, set.digests.size.toLong())
            out.writeLong(16, BloomFilter.checksumOf(set.digests))
            set.digests.forEachIndexed { i, d -> out.writeLong(HEADER_BYTES + 8 * i, d) }
            return out
        }

        private const val BUCKETS = 1 shl 16

        private fun ByteArray.readInt(at: Int): Int =
            (this[at].toInt() and 0xFF) or
                ((this[at + 1].toInt() and 0xFF) shl 8) or
                ((this[at + 2].toInt() and 0xFF) shl 16) or
                ((this[at + 3].toInt() and 0xFF) shl 24)

        private fun ByteArray.readLong(at: Int): Long {
            var v = 0L
            for (i in 7 downTo 0) v = (v shl 8) or (this[at + i].toLong() and 0xFF)
            return v
        }

        private fun ByteArray.writeInt(at: Int, v: Int) {
            for (i in 0..3) this[at + i] = ((v ushr (8 * i)) and 0xFF).toByte()
        }

        private fun ByteArray.writeLong(at: Int, v: Long) {
            for (i in 0..7) this[at + i] = ((v ushr (8 * i)) and 0xFF).toByte()
        }
    }
}
