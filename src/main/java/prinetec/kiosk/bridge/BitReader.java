/*
 * Reads bits, unsigned fields and Exp-Golomb codes from a byte array, with a cursor held in three
 * int fields whose roles depend on the mode set by the constructor. Every read or skip moves the
 * cursor and then calls validate, which asserts through BitstreamAssertions that the cursor is
 * before the limit or exactly at it on a byte boundary. In mode 2 each step to a new byte goes
 * through isEmulationPrevention, so an 0x03 after two zero bytes is stepped over. canSkipBits and
 * moreRbspData look ahead in mode 2 terms without moving the cursor. bitsLeft, getBitPosition,
 * readBytes, readAlignedBytes, getByteOffset, setBitPosition and skipBytes use only the mode 0
 * meaning of the fields.
 */
package prinetec.kiosk.bridge;

import checks.BitstreamAssertions;

/**
 * Bit-level reader over a byte array. Mode 0 reads most significant bit first, mode 2 does the
 * same while skipping emulation prevention bytes (0x00 0x00 0x03), and the other modes read
 * least significant bit first.
 */
public final class BitReader {
    /**
     * Fixed at construction. readBit, readBits and advanceBits branch on 0, 2 and everything else,
     * while advanceBit and validate branch only on 0 and everything else.
     */
    public final int mode;
    /**
     * The constructors that take an array store it without copying, so later changes to the
     * caller's array are seen by reads; setBuffer and setFromRange replace it.
     */
    public byte[] buffer;
    // In mode 0 bytePos is the byte offset, bitPos the bit offset and limit the byte limit;
    // in the other modes bitPos is the byte offset, limit the bit offset and bytePos the byte limit.
    public int bitPos;
    public int bytePos;
    public int limit;

    // Mode 0 over the given data, up to the given byte limit.
    public BitReader(byte[] data, int byteLimit) {
        this.mode = 0;
        this.buffer = data;
        this.bitPos = 0;
        this.bytePos = 0;
        this.limit = byteLimit;
    }

    // Mode 1 with a freshly allocated buffer.
    public BitReader(int byteLimit, int byteOffset) {
        this.mode = 1;
        // The new buffer holds 2*byteOffset-1 zero bytes and the cursor starts at byte byteOffset
        // with byteLimit as the limit; a byteOffset of 0 gives a negative size, which makes the
        // allocation throw NegativeArraySizeException.
        this.buffer = new byte[byteOffset * 2 - 1];
        this.bitPos = byteOffset;
        this.bytePos = byteLimit;
        this.limit = 0;
    }

    // Mode 0 over an empty buffer.
    public BitReader() {
        this.mode = 0;
        // limit stays 0, so validate accepts only position 0 until setBuffer or setFromRange
        // supplies data and a limit.
        this.buffer = BitUtils.EMPTY;
    }

    // Mode 2 over data from the given offset up to the given byte limit.
    public BitReader(byte[] data, int byteOffset, int byteLimit) {
        this.mode = 2;
        this.buffer = data;
        this.bitPos = byteOffset;
        this.bytePos = byteLimit;
        this.limit = 0;
        // Running validate here rejects an offset past the limit at construction rather than at
        // the first read.
        validate();
    }

    // Mode 3 over the whole array.
    public BitReader(byte[] data) {
        this.mode = 3;
        this.buffer = data;
        // bitPos and limit keep their default 0, so reading starts at bit 0 of byte 0 and may run
        // up to the array length.
        this.bytePos = data.length;
    }

    /**
     * Accepts a cursor strictly before the limit, or exactly at it only when the bit offset is 0;
     * with a limit of 4, byte 4 bit 0 passes and byte 4 bit 3 fails. A failure is reported through
     * BitstreamAssertions.check, not through a return value.
     */
    public void validate() {
        switch (this.mode) {
            case 0:
                int pos = this.bytePos;
                BitstreamAssertions.check(pos >= 0 && (pos < this.limit || (pos == this.limit && this.bitPos == 0)));
                return;
            default:
                int offset = this.bitPos;
                BitstreamAssertions.check(offset >= 0 && (offset < this.bytePos || (offset == this.bytePos && this.limit == 0)));
                return;
        }
    }

    /**
     * Uses the mode 0 fields: with limit 10, bytePos 3 and bitPos 5 it gives (10-3)*8-5 = 51.
     */
    public int bitsLeft() {
        return (this.limit - this.bytePos) * 8 - this.bitPos;
    }

    public void skipToByteBoundary() {
        if (this.bitPos == 0) {
            return;
        }
        this.bitPos = 0;
        this.bytePos++;
        validate();
    }

    /**
     * Works out where numBits more bits would land, in mode 2 terms, without moving the cursor. At
     * byte 5 bit 6, skipping 11 bits gives byteCount 1, newOffset 6 and newBit 6+11-8 = 9, which
     * wraps to bit 1 of byte 7.
     */
    public boolean canSkipBits(int numBits) {
        int offset = this.bitPos;
        int byteCount = numBits / 8;
        int newOffset = offset + byteCount;
        int newBit = (this.limit + numBits) - (byteCount * 8);
        if (newBit > 7) {
            newBit -= 8;
            newOffset++;
        }
        while (true) {
            offset++;
            // The scan stops once it passes the landing byte or the landing byte reaches the
            // limit; each escape byte found pushes the landing byte one further and jumps the scan
            // past the escape.
            if (offset > newOffset || newOffset >= this.bytePos) {
                break;
            }
            if (isEmulationPrevention(offset)) {
                newOffset++;
                offset += 2;
            }
        }
        return newOffset < this.bytePos || (newOffset == this.bytePos && newBit == 0);
    }

    /**
     * Counts zero bits up to the first 1 bit, then restores the cursor and asks canSkipBits
     * whether 2*zeroBits+1 bits fit from the original position, the length of an Exp-Golomb code
     * with that many leading zeros; two zeros before the 1 need 5 bits.
     */
    public boolean moreRbspData() {
        int savedOffset = this.bitPos;
        int savedBit = this.limit;
        int zeroBits = 0;
        // The bitPos < bytePos test ends the scan at the byte limit, so a tail made only of zero
        // bits reports no more data.
        while (this.bitPos < this.bytePos && !readBit()) {
            zeroBits++;
        }
        boolean atEnd = this.bitPos == this.bytePos;
        // Restoring both fields keeps this a pure look-ahead, so the next read starts where it
        // would have before the call.
        this.bitPos = savedOffset;
        this.limit = savedBit;
        return !atEnd && canSkipBits((zeroBits * 2) + 1);
    }

    /**
     * Mode 0 byte offset; the assertion fails when the cursor is mid-byte.
     */
    public int getByteOffset() {
        BitstreamAssertions.check(this.bitPos == 0);
        return this.bytePos;
    }

    /**
     * Mode 0 absolute position: byte 3 bit 5 gives 29.
     */
    public int getBitPosition() {
        return (this.bytePos * 8) + this.bitPos;
    }

    /**
     * Modes 0 and 2 take the bit from the top of the byte using the mask 128 >> offset, the other
     * modes from the bottom. Mode 2 moves through advanceBit, which skips escape bytes; the other
     * modes use advanceBits(1).
     */
    public boolean readBit() {
        switch (this.mode) {
            case 0:
                boolean bit = (this.buffer[this.bytePos] & (128 >> this.bitPos)) != 0;
                advanceBit();
                return bit;
            case 2:
                boolean nalBit = (this.buffer[this.bitPos] & (128 >> this.limit)) != 0;
                advanceBit();
                return nalBit;
            default:
                boolean lsbBit = (((this.buffer[this.bitPos] & 255) >> this.limit) & 1) == 1;
                advanceBits(1);
                return lsbBit;
        }
    }

    /**
     * numBits is meant to be 0 to 32; the final mask -1 >>> (32 - numBits) keeps the low numBits
     * bits. Modes 0 and 2 return early on 0 because a shift by 32 is a shift by 0 for an int, so
     * the mask would keep every bit.
     */
    public int readBits(int numBits) {
        switch (this.mode) {
            case 0:
                if (numBits == 0) {
                    return 0;
                }
                int value = 0;
                // The bit offset is advanced first and may pass 8; each loop pass takes a whole
                // byte, shifts it left by the bits still owed and lowers the offset by 8. At bit 6
                // reading 5 bits, offset 11 takes the current byte shifted left by 3, then the
                // next byte's top 3 bits fill the low end.
                this.bitPos += numBits;
                while (true) {
                    int bit = this.bitPos;
                    if (bit <= 8) {
                        break;
                    }
                    this.bitPos = bit - 8;
                    value |= (this.buffer[this.bytePos] & 255) << this.bitPos;
                    this.bytePos++;
                }
                int result = (value | ((this.buffer[this.bytePos] & 255) >> (8 - this.bitPos))) & (-1 >>> (32 - numBits));
                // Ending on a byte's last bit moves to the next byte, keeping bitPos in 0 to 7.
                if (this.bitPos == 8) {
                    this.bitPos = 0;
                    this.bytePos++;
                }
                validate();
                return result;
            case 2:
                if (numBits == 0) {
                    return 0;
                }
                // Same scheme as mode 0, with bitPos as the byte and limit as the bit, except that
                // a step to a new byte moves two bytes when the next one is an escape 0x03, so
                // that byte never enters the value.
                this.limit += numBits;
                int nalValue = 0;
                while (true) {
                    int nalBit = this.limit;
                    if (nalBit <= 8) {
                        int merged = ((this.buffer[this.bitPos] & 255) >> (8 - nalBit)) | nalValue;
                        int nalResult = (-1 >>> (32 - numBits)) & merged;
                        if (nalBit == 8) {
                            this.limit = 0;
                            this.bitPos = (!isEmulationPrevention(this.bitPos + 1) ? 1 : 2) + this.bitPos;
                        }
                        validate();
                        return nalResult;
                    }
                    this.limit = nalBit - 8;
                    nalValue |= (this.buffer[this.bitPos] & 255) << this.limit;
                    this.bitPos += !isEmulationPrevention(this.bitPos + 1) ? 1 : 2;
                }
            default:
                int offset = this.bitPos;
                // Least significant bit first: the current byte gives its bits from the bit offset
                // upward as the low part, and each later byte sits 8 bits higher. At bit 5 reading
                // 6 bits, the top 3 bits of the current byte become bits 0 to 2 and the low 3 bits
                // of the next byte become bits 3 to 5.
                int bitsRead = Math.min(numBits, 8 - this.limit);
                int next = offset + 1;
                int lsbValue = ((this.buffer[offset] & 255) >> this.limit) & (255 >> (8 - bitsRead));
                while (bitsRead < numBits) {
                    lsbValue |= (this.buffer[next] & 255) << bitsRead;
                    bitsRead += 8;
                    next++;
                }
                advanceBits(numBits);
                return lsbValue & (-1 >>> (32 - numBits));
        }
    }

    /**
     * Copies numBits bits from the mode 0 cursor into dest, most significant bit first, and works
     * at any bit offset. Whole bytes fill dest from index 0, and a partial last byte fills the top
     * bits of dest[numBits/8].
     */
    public void readBytes(byte[] dest, int numBits) {
        int byteCount = numBits >> 3;
        for (int index = 0; index < byteCount; index++) {
            // When the cursor is mid-byte, each output byte joins the rest of the current source
            // byte, shifted to the top, with the head of the next one; the post-increment moves
            // bytePos before that next byte is read.
            byte high = (byte) (this.buffer[this.bytePos++] << this.bitPos);
            dest[index] = this.bitPos == 0 ? high : (byte) ((((255 & this.buffer[this.bytePos]) >> (8 - this.bitPos)) & 255) | high);
        }
        int remaining = numBits & 7;
        if (remaining == 0) {
            return;
        }
        // Clears the top remaining bits of the partial byte and keeps its lower bits, so only the
        // bits read here replace what dest already held.
        dest[byteCount] = (byte) ((255 >> remaining) & dest[byteCount]);
        int bit = this.bitPos;
        // When the partial field crosses into the next byte, the tail of the current byte is taken
        // first and bitPos goes negative for a moment. At bit 6 with 5 bits remaining, bitPos
        // becomes -2, and adding 5 lands on bit 3 of the next byte.
        if (bit + remaining > 8) {
            dest[byteCount] = (byte) (dest[byteCount] | ((this.buffer[this.bytePos++] & 255) << bit));
            this.bitPos = bit - 8;
        }
        this.bitPos += remaining;
        dest[byteCount] = (byte) ((((255 & this.buffer[this.bytePos]) >> (8 - this.bitPos)) << (8 - remaining)) | dest[byteCount]);
        if (this.bitPos == 8) {
            this.bitPos = 0;
            this.bytePos++;
        }
        validate();
    }

    /**
     * Over 32 bits, the high numBits-32 bits are read first and the low 32 second. The 32-bit mask
     * stops sign extension when a result has its top bit set.
     */
    public long readUnsignedBits(int numBits) {
        if (numBits <= 32) {
            return readBits(numBits) & 4294967295L;
        }
        return ((4294967295L & readBits(numBits - 32)) << 32) | (readBits(32) & 4294967295L);
    }

    /**
     * Needs a byte-aligned mode 0 cursor; length bytes go from bytePos into the start of dest, and
     * validate runs only after the copy.
     */
    public void readAlignedBytes(byte[] dest, int length) {
        BitstreamAssertions.check(this.bitPos == 0);
        System.arraycopy(this.buffer, this.bytePos, dest, 0, length);
        this.bytePos += length;
        validate();
    }

    /**
     * Counts zero bits up to the first 1, then reads that many bits as a suffix, giving 2^zeros -
     * 1 + suffix. Bits 00110 have 2 leading zeros and suffix 10, so 3 + 2 = 5; a lone 1 bit gives
     * 0.
     */
    public int readUnsignedExpGolomb() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        return ((1 << leadingZeros) - 1) + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /**
     * Odd code numbers map to positive values and even ones to negative: 0 to 0, 1 to 1, 2 to -1,
     * 3 to 2, 4 to -2.
     */
    public int readSignedExpGolomb() {
        int codeNum = readUnsignedExpGolomb();
        return (codeNum % 2 == 0 ? -1 : 1) * ((codeNum + 1) / 2);
    }

    /**
     * The range's length becomes the byte limit counted from the start of data, while offset only
     * places the cursor.
     */
    public void setFromRange(ByteRange byteRange) {
        setBuffer(byteRange.data, byteRange.length);
        setBitPosition(byteRange.offset * 8);
    }

    /**
     * Resets the cursor and limit in mode 0 terms, whatever mode the constructor chose.
     */
    public void setBuffer(byte[] data, int byteLimit) {
        this.buffer = data;
        this.bytePos = 0;
        this.bitPos = 0;
        this.limit = byteLimit;
    }

    /**
     * Splits an absolute bit position into byte and bit: 21 gives byte 2, bit 5.
     */
    public void setBitPosition(int position) {
        this.bytePos = position / 8;
        this.bitPos = position - (this.bytePos * 8);
        validate();
    }

    // True when the byte at the index is the 0x03 of a 0x00 0x00 0x03 sequence.
    public boolean isEmulationPrevention(int index) {
        // Indexes below 2, or at or past bytePos, are never escapes, so the check reads nothing
        // before the array start or past the mode 2 byte limit.
        if (2 <= index && index < this.bytePos && this.buffer[index] == 3) {
            if (this.buffer[index - 2] == 0 && this.buffer[index - 1] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 0 steps bitPos. Every other mode steps the bit held in limit and, when it reaches 8,
     * moves bitPos on one byte, or two when the next byte is an escape 0x03.
     */
    public void advanceBit() {
        switch (this.mode) {
            case 0:
                this.bitPos++;
                if (this.bitPos == 8) {
                    this.bitPos = 0;
                    this.bytePos++;
                }
                validate();
                return;
            default:
                this.limit++;
                if (this.limit == 8) {
                    this.limit = 0;
                    this.bitPos += isEmulationPrevention(this.bitPos + 1) ? 2 : 1;
                }
                validate();
                return;
        }
    }

    /**
     * Adds whole bytes, then the leftover bits, and carries one byte when the bit offset passes 7.
     * At bit 5, skipping 12 bits adds 1 byte and leaves 5+4 = 9, which carries to bit 1 of the
     * following byte.
     */
    public void advanceBits(int numBits) {
        switch (this.mode) {
            case 0:
                int pos = this.bytePos + (numBits / 8);
                this.bytePos = pos;
                int bit = (numBits - ((numBits / 8) * 8)) + this.bitPos;
                this.bitPos = bit;
                if (bit > 7) {
                    this.bytePos = pos + 1;
                    this.bitPos = bit - 8;
                }
                validate();
                return;
            case 2:
                // scan walks from the old byte to the new one, and each escape found pushes the
                // target one byte further. Because the target keeps moving, escapes past the first
                // landing byte are also counted.
                int scan = this.bitPos;
                this.bitPos += numBits / 8;
                int nalBit = (numBits - ((numBits / 8) * 8)) + this.limit;
                this.limit = nalBit;
                if (nalBit > 7) {
                    this.bitPos++;
                    this.limit = nalBit - 8;
                }
                while (true) {
                    scan++;
                    if (scan > this.bitPos) {
                        break;
                    }
                    if (isEmulationPrevention(scan)) {
                        this.bitPos++;
                        scan += 2;
                    }
                }
                validate();
                return;
            default:
                // Modes 1 and 3 do not skip escape bytes and repeat validate's range test inline.
                this.bitPos += numBits / 8;
                int bitOffset = (numBits - ((numBits / 8) * 8)) + this.limit;
                this.limit = bitOffset;
                boolean valid = true;
                if (bitOffset > 7) {
                    this.bitPos++;
                    this.limit = bitOffset - 8;
                }
                int offset = this.bitPos;
                if (offset < 0 || (offset >= this.bytePos && (offset != this.bytePos || this.limit != 0))) {
                    valid = false;
                }
                BitstreamAssertions.check(valid);
                return;
        }
    }

    /**
     * Byte-aligned mode 0 skip; validate rejects landing past the limit.
     */
    public void skipBytes(int count) {
        BitstreamAssertions.check(this.bitPos == 0);
        this.bytePos += count;
        validate();
    }
}
