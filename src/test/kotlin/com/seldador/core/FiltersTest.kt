/*
 * Round-trips the filter types through their byte forms and checks lookups and refusals.
 * SortedHashSet64 is built from raw names, serialized, parsed back and queried by parent chain.
 * BloomFilter goes from builder to bytes to filter and is compared against the builder's own
 * result. DomainNormalizer's cleanup and parent chain are pinned with direct calls.
 */
package com.seldador.core

import com.seldador.core.filters.BloomFilter
import com.seldador.core.filters.DomainNormalizer
import com.seldador.core.filters.SortedHashSet64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FiltersTest {

    @Test
    fun `hash set survives serialization and matches parent domains`() {
        // Names are normalized before hashing, so the two spellings of example.com count once, the
        // wildcard and trailing dot are dropped, and the size is 3.
        val built = SortedHashSet64.build(listOf("Example.com", "*.ads.net", "tracker.org.", "example.COM"))
        assertEquals(3, built.size)
        val set = SortedHashSet64.parse(SortedHashSet64.serialize(built))
        // matchDomain returns the stored parent, not the query. In the last case the five names
        // tried stop at e.f.example.com, one label short of example.com.
        assertEquals("example.com", set.matchDomain("a.b.Example.com"))
        assertEquals("ads.net", set.matchDomain("ads.net:443"))
        assertTrue("tracker.org" in set)
        assertNull(set.matchDomain("example.org"))
        // Only five labels of the chain are tried.
        assertNull(set.matchDomain("a.b.c.d.e.f.example.com"))
    }

    @Test
    fun `corrupt, unsorted, foreign or truncated hash sets are refused`() {
        val blob = SortedHashSet64.serialize(SortedHashSet64.build(listOf("a.com", "b.com", "c.com")))
        // The test treats bytes 24 to 31 as the first stored hash; byte 30 lies inside it, and the
        // default checksum check refuses the change.
        assertThrows<IllegalArgumentException> { SortedHashSet64.parse(blob.copyOf().also { it[30] = (it[30] + 1).toByte() }) }
        val swapped = blob.copyOf().also { b ->
            val first = b.copyOfRange(24, 32)
            b.copyOfRange(32, 40).copyInto(b, 24)
            first.copyInto(b, 32)
        }
        // The checksum check is off, so only the order check can fire, as the message assertion
        // confirms.
        val e = assertThrows<IllegalArgumentException> { SortedHashSet64.parse(swapped, verifyChecksum = false) }
        assertTrue(e.message!!.contains("not strictly sorted"))
        // Byte 0 lies in the magic, and dropping the last byte leaves a blob too short for its
        // contents.
        assertThrows<IllegalArgumentException> { SortedHashSet64.parse(blob.copyOf().also { it[0] = 'X'.code.toByte() }) }
        assertThrows<IllegalArgumentException> { SortedHashSet64.parse(blob.copyOf(blob.size - 1)) }
    }

    @Test
    fun `bloom filter survives serialization and refuses a bad magic or checksum`() {
        val builder = BloomFilter.create(100, 0.01).add("evil.com").add("bad.net")
        val bytes = builder.serialize()
        val filter = BloomFilter.parse(bytes)
        assertTrue("evil.com" in filter)
        // Membership accepts a String or its UTF-8 bytes, and both find the same entry.
        assertTrue("bad.net".encodeToByteArray() in filter)
        assertFalse("good.org" in filter)
        assertEquals(7, filter.hashCount)
        assertEquals(2, filter.insertedCount)
        // Equal fill ratios show that parsing restores the same bits the builder set.
        assertEquals(builder.build().fillRatio(), filter.fillRatio())
        assertThrows<IllegalArgumentException> { BloomFilter.parse(bytes.copyOf().also { it[1] = 'X'.code.toByte() }) }
        // HEADER_BYTES indexes the first byte after the header; flipping its low bit must fail the
        // checksum.
        val flipped = bytes.copyOf().also { it[BloomFilter.HEADER_BYTES] = (it[BloomFilter.HEADER_BYTES].toInt() xor 1).toByte() }
        assertThrows<IllegalArgumentException> { BloomFilter.parse(flipped) }
        assertThrows<IllegalArgumentException> { BloomFilter.parse(bytes.copyOf(bytes.size - 8)) }
    }

    @Test
    fun `domain normalizer`() {
        // Surrounding spaces, the wildcard prefix, the port and upper case are all stripped; the
        // next line shows a trailing dot goes too.
        assertEquals("example.com", DomainNormalizer.normalize(" *.Example.COM:443 "))
        assertEquals("example.com", DomainNormalizer.normalize("example.com."))
        assertEquals(
            listOf("a.b.c.d.e.example.com", "b.c.d.e.example.com", "c.d.e.example.com", "d.e.example.com", "e.example.com"),
            DomainNormalizer.parentChain("a.b.c.d.e.example.com"),
        )
        // A single-label name yields only itself, and a blank name yields an empty chain.
        assertEquals(listOf("localhost"), DomainNormalizer.parentChain("localhost"))
        assertEquals(emptyList<String>(), DomainNormalizer.parentChain("  "))
    }
}
