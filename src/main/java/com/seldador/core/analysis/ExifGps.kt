package com.seldador.core.analysis

/**
 * Detects embedded GPS *position* in an image and reports a yes/no verdict,
 * never a coordinate. This is a bounded, read-only TIFF walk over the JPEG
 * APP1/Exif segment.
 *
 * Only GPSLatitude / GPSLongitude inside the GPS IFD count as a location;
 * other GPS or time-offset tags are ignored.
 * Scans are bounded; malformed input degrades to UNREADABLE, never throws.
 */
object ExifGps {

    /** Scan the first this-many bytes of the file. */
    const val BYTES_TO_READ = 512 * 1024

    /**
     * Scanning stops at this offset even when the caller passes more bytes.
     */
    private const val MAX_SCAN_BYTES = 512 * 1024
    private const val MAX_EXIF_BYTES = 256 * 1024
    private const val MAX_IFD_ENTRIES = 512

    private const val TAG_GPS_IFD = 0x8825
    private const val TAG_GPS_LATITUDE = 0x0002
    private const val TAG_GPS_LONGITUDE = 0x0004

    enum class Verdict { HAS_LOCATION, NO_LOCATION, UNSUPPORTED, UNREADABLE }

    fun inspect(bytes: ByteArray): Verdict {
        // Fewer than 4 bytes cannot hold SOI plus one marker.
        if (bytes.size < 4) return Verdict.UNREADABLE
        // Only JPEG (FF D8) is scanned.
        if (u8(bytes, 0) != 0xFF || u8(bytes, 1) != 0xD8) return Verdict.UNSUPPORTED
        // No Exif segment, including lost marker sync or a truncated segment, reads as
        // NO_LOCATION, not UNREADABLE.
        val tiff = findExifSegment(bytes) ?: return Verdict.NO_LOCATION
        // Any exception in the TIFF walk, such as an out-of-range offset, maps to UNREADABLE.
        return try {
            if (hasGpsPosition(bytes, tiff)) Verdict.HAS_LOCATION else Verdict.NO_LOCATION
        } catch (e: Exception) {
            Verdict.UNREADABLE
        }
    }

    /** Offset of the TIFF header inside the first APP1/Exif segment, or null. */
    private fun findExifSegment(b: ByteArray): Int? {
        var i = 2
        val limit = minOf(b.size, MAX_SCAN_BYTES)
        while (i + 4 <= limit) {
            if (u8(b, i) != 0xFF) return null            // lost marker sync — give up
            val marker = u8(b, i + 1)
            // SOI, TEM and RST0..RST7 carry no length field, so step past the two marker bytes.
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) {
                i += 2; continue                         // standalone markers, no length
            }
            when (marker) {
                // Metadata segments precede SOS; past it lies entropy-coded pixel data that has no
                // marker structure.
                0xD9, 0xDA -> return null                // EOI / SOS: pixel data follows
                else -> {
                    // JPEG lengths are always big-endian, whatever the TIFF byte order inside.
                    val segLen = u16(b, i + 2)           // includes the 2 length bytes
                    if (segLen < 2) return null
                    val segData = i + 4
                    // Two marker bytes plus segLen: a segLen of 16 at i puts the next marker at i
                    // + 18.
                    val segEnd = i + 2 + segLen
                    if (segEnd > limit) return null
                    if (marker == 0xE1 &&
                        segEnd - segData > 6 &&
                        b[segData] == 'E'.code.toByte() && b[segData + 1] == 'x'.code.toByte() &&
                        b[segData + 2] == 'i'.code.toByte() && b[segData + 3] == 'f'.code.toByte() &&
                        b[segData + 4] == 0.toByte()
                    ) {
                        // Skips "Exif", its NUL and one pad byte to reach the TIFF header.
                        return segData + 6
                    }
                    i = segEnd
                }
            }
        }
        return null
    }

    private fun hasGpsPosition(b: ByteArray, tiff: Int): Boolean {
        // The header needs 8 bytes: byte order (2), magic 42 (2), IFD0 offset (4).
        if (tiff + 8 > b.size) return false
        val little = when {
            b[tiff] == 0x49.toByte() && b[tiff + 1] == 0x49.toByte() -> true   // "II"
            b[tiff] == 0x4D.toByte() && b[tiff + 1] == 0x4D.toByte() -> false  // "MM"
            else -> return false
        }
        if (read16(b, tiff + 2, little) != 42) return false
        // Every IFD offset counts from the TIFF header, not from the file start.
        val ifd0 = tiff + read32(b, tiff + 4, little)
        val gpsIfdOffset = findTag(b, tiff, ifd0, little, TAG_GPS_IFD) ?: return false
        val gpsIfd = tiff + gpsIfdOffset
        // Latitude and longitude must both be present; either one alone is NO_LOCATION.
        return findTag(b, tiff, gpsIfd, little, TAG_GPS_LATITUDE) != null &&
            findTag(b, tiff, gpsIfd, little, TAG_GPS_LONGITUDE) != null
    }

    /** Value/offset field of [tag] in the IFD at [ifd], or null if absent. */
    private fun findTag(b: ByteArray, tiff: Int, ifd: Int, little: Boolean, tag: Int): Int? {
        // An offset with its top bit set reads as a negative Int and is rejected here.
        if (ifd < tiff || ifd + 2 > b.size) return null
        if (ifd - tiff > MAX_EXIF_BYTES) return null
        val count = read16(b, ifd, little)
        // A zero count or more than 512 entries is treated as a corrupt IFD.
        if (count <= 0 || count > MAX_IFD_ENTRIES) return null
        for (n in 0 until count) {
            // Entries are 12 bytes (tag, type, count, value); entry 3 starts at ifd + 38.
            val entry = ifd + 2 + n * 12
            if (entry + 12 > b.size) return null
            if (read16(b, entry, little) == tag) {
                val type = read16(b, entry + 2, little)
                return when (type) {
                    // A SHORT fills the first two bytes of the 4-byte field in file byte order.
                    3 -> read16(b, entry + 8, little)   // SHORT: left-justified in the field
                    4, 13 -> read32(b, entry + 8, little)
                    else -> read32(b, entry + 8, little)
                }
            }
        }
        return null
    }

    /**
     * Masks the signed byte to 0..255.
     */
    private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int): Int = (u8(b, i) shl 8) or u8(b, i + 1)

    private fun read16(b: ByteArray, i: Int, little: Boolean): Int =
        if (little) (u8(b, i + 1) shl 8) or u8(b, i) else u16(b, i)

    private fun read32(b: ByteArray, i: Int, little: Boolean): Int =
        if (little) {
            (u8(b, i + 3) shl 24) or (u8(b, i + 2) shl 16) or (u8(b, i + 1) shl 8) or u8(b, i)
        } else {
            (u8(b, i) shl 24) or (u8(b, i + 1) shl 16) or (u8(b, i + 2) shl 8) or u8(b, i + 3)
        }
}
