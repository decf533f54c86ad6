// Stand-in for the media library's assertion helper used by the bit reader.
package checks;

public final class BitstreamAssertions {

    private BitstreamAssertions() {}

    public static void check(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
