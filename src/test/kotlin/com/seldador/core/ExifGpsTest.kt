/*
 * Builds minimal Exif-bearing JPEGs in memory and checks the verdict ExifGps.inspect gives for
 * each. The jpeg helper writes a TIFF block in the requested byte order and wraps it as an APP1
 * segment between the start and end markers. Each assertion passes a whole, cut or foreign byte
 * array straight to inspect.
 */
package com.seldador.core

import com.seldador.core.analysis.ExifGps
import com.seldador.core.analysis.ExifGps.Verdict
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ExifGpsTest {

    /** A JPEG whose Exif GPS directory holds [gpsTags]; [gpsOffset] overrides where IFD0 says it is. */
    private fun jpeg(order: ByteOrder, gpsTags: List<Int>, gpsOffset: Int = 26): ByteArray {
        // The TIFF block has an 8-byte header, then IFD0 at offset 8 with a 2-byte count, one
        // 12-byte entry and a 4-byte next pointer. IFD0 ends at 26, so the GPS directory starts
        // there and gpsOffset defaults to 26.
        val tiff = ByteBuffer.allocate(26 + 2 + 12 * gpsTags.size + 4).order(order)
        tiff.put(if (order == ByteOrder.LITTLE_ENDIAN) "II".toByteArray() else "MM".toByteArray())
        tiff.putShort(42).putInt(8)
        // IFD0: one entry, the pointer to the GPS directory.
        tiff.putShort(1).putShort(0x8825.toShort()).putShort(4).putInt(1).putInt(gpsOffset).putInt(0)
        tiff.putShort(gpsTags.size.toShort())
        for (tag in gpsTags) tiff.putShort(tag.toShort()).putShort(5).putInt(3).putInt(0)
        tiff.putInt(0)
        val payload = "Exif\u0000\u0000".toByteArray() + tiff.array()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte()))
        // A JPEG segment length counts its own two bytes and is written big-endian whatever the
        // TIFF order: four tags give an 80-byte TIFF block, 86 payload bytes and a length of 88.
        out.write((payload.size + 2) shr 8)
        out.write((payload.size + 2) and 0xFF)
        out.write(payload)
        out.write(byteArrayOf(0xFF.toByte(), 0xD9.toByte()))
        return out.toByteArray()
    }

    @Test
    fun `GPS position in either byte order, and the cases without one`() {
        for (order in listOf(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN)) {
            assertEquals(Verdict.HAS_LOCATION, ExifGps.inspect(jpeg(order, listOf(0x0001, 0x0002, 0x0003, 0x0004))), "$order")
            assertEquals(Verdict.NO_LOCATION, ExifGps.inspect(jpeg(order, listOf(0x0002))), "$order")
        }
        // No Exif segment, a GPS pointer past the end, and a segment cut short.
        assertEquals(Verdict.NO_LOCATION, ExifGps.inspect(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())))
        assertEquals(Verdict.NO_LOCATION, ExifGps.inspect(jpeg(ByteOrder.BIG_ENDIAN, listOf(2, 4), gpsOffset = 4000)))
        val whole = jpeg(ByteOrder.LITTLE_ENDIAN, listOf(2, 4))
        // Thirty bytes keep the 12-byte prefix and TIFF bytes 0 to 17, so the IFD0 entry loses its
        // pointer value at TIFF bytes 18 to 21.
        assertEquals(Verdict.NO_LOCATION, ExifGps.inspect(whole.copyOf(30)))
        assertEquals(Verdict.UNSUPPORTED, ExifGps.inspect(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
        assertEquals(Verdict.UNREADABLE, ExifGps.inspect(whole.copyOf(3)))
    }
}
