/*
 * Checks BitReader in each of its modes. MSB-first reads run over an array with a byte limit, and
 * further reads run over a ByteRange. A three-argument form skips emulation-prevention bytes. A
 * one-argument form reads LSB first. The tests also cover Exp-Golomb decoding and the refusal of
 * reads, seeks and skips past the limit or off a byte boundary.
 */
package prinetec.kiosk.bridge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BitReaderTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun readsValuesMostSignificantBitFirst() {
        val reader = BitReader(bytes(0xA5, 0x3C, 0xF0, 0x0F, 0x12, 0x34, 0x56, 0x78), 8)
        // 0xA5 is 10100101: 101 = 5 and 00101 = 5. The next 9 bits are 0x3C followed by the top
        // bit of 0xF0, 001111001 = 121.
        assertEquals(listOf(5, 5, 121), listOf(3, 5, 9).map { reader.readBits(it) })
        assertEquals(0xE01E2468ACL, reader.readUnsignedBits(40))
        // 3 + 5 + 9 + 40 = 57 bits read out of 64, leaving 7.
        assertEquals(57, reader.bitPosition)
        assertEquals(7, reader.bitsLeft())
        // Seeking to bit 16 starts at 0xF0, so the next 32 bits are bytes 0xF0 0x0F 0x12 0x34.
        reader.setBitPosition(16)
        assertEquals(0xF00F1234L, reader.readUnsignedBits(32))
        // Whole bytes up to the array's end.
        val two = ByteArray(2)
        reader.readBytes(two, 16)
        assertArrayEquals(bytes(0x56, 0x78), two)
    }

    @Test
    fun alignedReadsRangesAndPartialBytes() {
        val reader = BitReader()
        // The length acts as a byte limit, not a count: only bytes 1 and 2 are readable, which is
        // 16 bits.
        reader.setFromRange(ByteRange(bytes(0xA5, 0x3C, 0xF0, 0x0F), 1, 3))
        assertEquals(16, reader.bitsLeft())
        // The top bit of 0x3C is 0.
        assertFalse(reader.readBit())
        // Skipping the rest of 0x3C moves the reader to byte 2.
        reader.skipToByteBoundary()
        assertEquals(2, reader.byteOffset)
        val one = ByteArray(1)
        reader.readAlignedBytes(one, 1)
        assertArrayEquals(bytes(0xF0), one)
        // Reading zero bits returns 0 and consumes nothing.
        assertEquals(0, reader.readBits(0))

        // A final partial byte fills its top bits and keeps the low ones.
        val partial = BitReader(bytes(0xA5, 0x3C), 2)
        partial.readBit()
        val dest = bytes(0, 0xFF)
        // From bit 1, the first 8 bits are 01001010 = 0x4A. The last 3 bits, 011, replace the top
        // of 0xFF and keep its low five 1s, giving 0x7F.
        partial.readBytes(dest, 11)
        assertArrayEquals(bytes(0x4A, 0x7F), dest)
        assertEquals(12, partial.bitPosition)
    }

    @Test
    fun nalUnitModeSkipsEmulationPreventionBytes() {
        // 0x00 0x00 0x03 is an emulation-prevention sequence, so the 0x03 is not part of the data.
        val data = bytes(0x00, 0x00, 0x03, 0x01, 0x80)
        val reader = BitReader(data, 0, 5)
        assertEquals(0, reader.readBits(16))
        // After the two zero bytes the 0x03 is skipped, so the next 8 bits are 0x01.
        assertEquals(1, reader.readBits(8))
        val skipping = BitReader(data, 0, 5)
        // The skipped byte does not count, so 24 bits end just before 0x80, leaving exactly 8
        // bits.
        skipping.advanceBits(24)
        assertTrue(skipping.canSkipBits(8))
        assertFalse(skipping.canSkipBits(9))
        assertTrue(skipping.moreRbspData())
        assertTrue(skipping.readBit())
        assertEquals(0, skipping.readBits(0))
        // When only zero bytes remain, moreRbspData reports false.
        assertFalse(BitReader(bytes(0, 0), 0, 2).moreRbspData())
    }

    @Test
    fun lsbModesReadLeastSignificantBitFirst() {
        // The single-argument form reads least significant bit first: the low nibble of 0xA5 is 5.
        val reader = BitReader(bytes(0xA5, 0x3C))
        assertEquals(5, reader.readBits(4))
        // The next 12 bits put the high nibble 0xA below all of 0x3C, giving 0x3CA.
        assertEquals(0x3CA, reader.readBits(12))
        // 0x02 read from its lowest bit is 0, 1, 0, which leaves 5 bits, so advancing 6 throws.
        val bits = BitReader(bytes(0x02))
        assertEquals(listOf(false, true, false), List(3) { bits.readBit() })
        assertThrows(IllegalStateException::class.java) { bits.advanceBits(6) }
    }

    @Test
    fun expGolombCodes() {
        // 00101 010 011 00100
        val reader = BitReader(bytes(0x2A, 0x64), 2)
        // 00101 has two leading zeros, so the value is 101 - 1 = 4.
        assertEquals(4, reader.readUnsignedExpGolomb())
        // The signed codes map ue values 1, 2 and 3 (010, 011, 00100) to +1, -1 and +2.
        assertEquals(listOf(1, -1, 2), List(3) { reader.readSignedExpGolomb() })
    }

    @Test
    fun readsPastTheLimitAreRefused() {
        // A limit of 1 byte allows 8 bits, so reading 9 throws.
        assertThrows(IllegalStateException::class.java) { BitReader(bytes(1, 2), 1).readBits(9) }
        // An offset of 3 lies beyond the limit of 2.
        assertThrows(IllegalStateException::class.java) { BitReader(bytes(1, 2), 3, 2) }
        // Bit 17 lies past the 16-bit end.
        assertThrows(IllegalStateException::class.java) { BitReader(bytes(1, 2), 2).setBitPosition(17) }
        val unaligned = BitReader(bytes(1, 2), 2).apply { readBit() }
        // Byte skips need a byte boundary, and one bit has already been read.
        assertThrows(IllegalStateException::class.java) { unaligned.skipBytes(1) }
        val nal = BitReader(bytes(1, 2, 3), 0, 2)
        // The three-argument form's limit of 2 bytes caps reads at 16 bits, even though the array
        // holds 3.
        assertThrows(IllegalStateException::class.java) { nal.readBits(17) }
    }
}
