package prinetec.kiosk.bridge;

/** Shared constants of the bit reader. */
public final class BitUtils {

    public static final byte[] EMPTY = new byte[0];

    private BitUtils() {}
}
