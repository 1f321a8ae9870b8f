package it.custom.printer.api.android.image;

/**
 * A 1-bit page: each row holds 8 dots a byte, most significant bit first.
 */
public class DotImage {
    public static class Row {
        /** The row's byte values, 0..255. */
        public int[] bytes;
        /** Index of the last byte set in the row, -1 when none. */
        public int last = -1;
    }

    public Row[] rows;

    public DotImage(int width, int height) {
        rows = new Row[height];
        for (int y = 0; y < height; y++) {
            rows[y] = new Row();
            rows[y].bytes = new int[(width + 7) / 8];
        }
    }

    /**
     * Stores byte c at byte column x of row y.
     */
    public void set(int x, int y, int c) {
        rows[y].bytes[x] = c & 0xFF;
        if (x > rows[y].last) {
            rows[y].last = x;
        }
    }
}
