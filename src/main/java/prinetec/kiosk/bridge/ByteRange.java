package prinetec.kiosk.bridge;

/** A part of a byte array: the start byte and the byte limit. */
public final class ByteRange {

    public final byte[] data;
    public final int offset;
    public final int length;

    public ByteRange(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
