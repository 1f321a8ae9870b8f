/*
 * Tests BitmapPrinter's page output byte by byte: printImage with each compression, sizing and
 * placement, dithering or a threshold, blank pages and the status request, argument errors,
 * printCommandData and compressBitmap. A BluetoothPrinter is connected before each test to a
 * PrinterStandIn through PrinterSocketShadow, and native graphics give the bitmaps real pixels.
 * Expected output is built with helpers: row() frames one raw row, and rowsOf cuts a NONE page
 * down to its rows. received() keeps growing over a test, so rowsPrintedBy compares only the bytes
 * one call added.
 */
package it.custom.printer.api.android.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.Failures;
import it.custom.printer.api.android.bluetooth.BluetoothPrinter;
import it.custom.printer.api.android.image.BitmapPrinter.Compression;
import it.custom.printer.api.android.util.CommandBuffer;
import it.custom.printer.stubs.PrinterSocketShadow;
import it.custom.printer.stubs.PrinterStandIn;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPrinterTest {
    /** Bytes before the rows and after them in a NONE page without custom width. */
    private static final int NONE_HEADER = 31;
    /**
     * Equals the length of PAGE_TAIL: a NONE page without the status request ends with exactly
     * those bytes.
     */
    private static final int NONE_TRAILER = 9;
    /**
     * The last bytes of every FE_RLE and NONE page here; SINGLE_LINE output ends without them.
     */
    private static final byte[] PAGE_TAIL = bytes(0x1B, 0x2A, 0x62, 0x30, 0x4D, 0x1B, 0x2A, 0x72, 0x42);

    private PrinterStandIn standIn;
    private BluetoothPrinter printer;

    @Before
    public void connect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(device).setName("TG2480");
        standIn = new PrinterStandIn(21, 1);
        PrinterSocketShadow.printerInRange = standIn;
        printer = new BluetoothPrinter();
        printer.connect(device);
    }

    @After
    public void disconnect() throws Exception {
        printer.disconnect();
    }

    /** What the printer got so far: its ID reply comes only after every byte before it. */
    private byte[] printed() throws CustomException {
        printer.getPrinterId();
        return standIn.received();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    private static byte[] row(int... values) {
        // Example: row(0xFF, 0x80) gives 1B 2A 62 00 02 57 FF 80; the length goes high byte first,
        // so rows longer than 255 bytes are framed as well.
        return concat(bytes(0x1B, 0x2A, 0x62, values.length >> 8, values.length, 0x57), bytes(values));
    }

    private static byte[] rowsOf(byte[] page) {
        // Holds only for NONE pages printed without custom width and without the status request,
        // since other layouts change the header or trailer length.
        return Arrays.copyOfRange(page, NONE_HEADER, page.length - NONE_TRAILER);
    }

    private static int[] filled(int count, int value) {
        int[] values = new int[count];
        Arrays.fill(values, value);
        return values;
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Rows 0 and 3 hold dots: 0..24 and 31; rows 1 and 2 are blank. */
    private static Bitmap dots() {
        // 32 dots give 4 bytes a row; with NONE, row 0 comes out FF FF FF 80, since dot 24 is the
        // top bit of byte 3, and row 3 is 00 00 00 01 for dot 31.
        Bitmap bitmap = bitmap(32, 4, Color.WHITE);
        for (int x = 0; x <= 24; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        bitmap.setPixel(31, 3, Color.BLACK);
        return bitmap;
    }

    private int print(Compression compression, Bitmap image, int margin, int alignment, int width) throws CustomException {
        // 64 acts as the printable width in dots: centring, fitting and the limits that
        // rejectsBadImagesAndSettings checks all work from it.
        return BitmapPrinter.printImage(printer, compression, image, 0, margin, alignment, width, 64, false, 0,
            false, 0, null, false, false);
    }

    private long code(int margin, int alignment, int width, int dithering, Bitmap image) {
        // Returns the error code the call throws; the image comes last here, unlike in print.
        return Failures.code(() -> BitmapPrinter.printImage(printer, Compression.NONE, image, 0, margin, alignment, width,
            64, false, 0, false, dithering, new int[] {128}, false, false));
    }

    @Test
    public void printsAnRleCompressedPage() throws Exception {
        // Returns 4, the image's row count; the rows shown are in FE_RLE form, not the raw dot
        // bytes.
        int height = BitmapPrinter.printImage(printer, Compression.FE_RLE, dots(), 2, 0, 0, 0, 64, false, 5,
            false, 0, null, false, false);

        assertEquals(4, height);
        // Blank rows 1 and 2 are not sent as rows: one command carrying a word value stands
        // between row 0 and row 3.
        assertArrayEquals(concat(
            bytes(0x1B, 0x40, 0x1B, 0x2A, 0x74, 0x00, 0x02, 0x52, 0x1B, 0x26, 0x6C, 0x00, 0x09, 0x50),
            bytes(0x1B, 0x2A, 0x62, 0x32, 0x4D, 0x1B, 0x2A, 0x70, 0x00, 0x05, 0x59, 0x1B, 0x2A, 0x70, 0x00, 0x00, 0x58),
            row(0xFF, 0xFF, 0x03, 0x80),
            bytes(0x1B, 0x2A, 0x70, 0x00, 0x08, 0x59),
            row(0x00, 0x00, 0x03, 0x01),
            PAGE_TAIL), printed());
    }

    @Test
    public void printsRawRowsWithBlankRows() throws Exception {
        // With NONE the rows go out raw: row 0 is FF FF FF 80 and row 3 is 00 00 00 01, and blank
        // rows 1 and 2 are each sent as a one-byte zero row.
        BitmapPrinter.printImage(printer, Compression.NONE, dots(), 2, 0, 0, 0, 64, true, 5,
            false, 0, null, true, false);

        assertArrayEquals(concat(
            bytes(0x1B, 0x40, 0x1B, 0x2A, 0x74, 0x00, 0x02, 0x52, 0x1B, 0x26, 0x6C, 0x00, 0x09, 0x52),
            bytes(0x1B, 0x26, 0x6C, 0x00, 0x50, 0x54),
            bytes(0x1B, 0x2A, 0x62, 0x30, 0x4D, 0x1B, 0x2A, 0x70, 0x00, 0x05, 0x59, 0x1B, 0x2A, 0x70, 0x00, 0x00, 0x58),
            row(0xFF, 0xFF, 0xFF, 0x80),
            bytes(0x1B, 0x2A, 0x62, 0x31, 0x57, 0x00, 0x1B, 0x2A, 0x62, 0x31, 0x57, 0x00),
            row(0x00, 0x00, 0x00, 0x01),
            PAGE_TAIL), printed());
    }

    @Test
    public void printsSingleLineRowsWithRelativeGaps() throws Exception {
        // SINGLE_LINE frames each row as 1D 57, a one-byte length and the bytes, and puts gap
        // commands between rows; 300 appears in the first one high byte first, as 01 2C.
        BitmapPrinter.printImage(printer, Compression.SINGLE_LINE, dots(), 2, 0, 0, 0, 64, false, 300,
            false, 0, null, false, false);

        assertArrayEquals(bytes(0x18, 0x1B, 0x2A, 0x74, 0x00, 0x02, 0x52, 0x1B, 0x41, 0x01, 0x2C,
            0x1D, 0x57, 0x04, 0xFF, 0xFF, 0xFF, 0x80,
            0x1B, 0x41, 0x00, 0x02,
            0x1D, 0x57, 0x04, 0x00, 0x00, 0x00, 0x01), printed());
    }

    /** The rows of the one NONE page that the call prints. */
    private byte[] rowsPrintedBy(PrintCall call) throws CustomException {
        // Reads the total first so that the page can be cut out of the cumulative received()
        // bytes.
        int before = printed().length;
        call.run();
        byte[] page = printed();
        return rowsOf(Arrays.copyOfRange(page, before, page.length));
    }

    interface PrintCall {
        void run() throws CustomException;
    }

    @Test
    public void sizesAndPlacesTheImage() throws Exception {
        Bitmap black = bitmap(16, 2, Color.BLACK);
        byte[] full = row(filled(8, 0xFF));

        // A margin of 8 dots moves the 16 black dots right by one byte, so each row is 00 FF FF.
        assertArrayEquals(concat(row(0x00, 0xFF, 0xFF), row(0x00, 0xFF, 0xFF)),
            rowsPrintedBy(() -> assertEquals(2, print(Compression.NONE, black, 8, 0, 0))));
        // Alignment 1 fits the 10 by 3 image to the 64-dot width: 3 times 64 over 10 is 19.2,
        // giving 19 rows of 8 bytes; only the last row is checked as full black.
        byte[] fitted = rowsPrintedBy(() -> assertEquals(19, print(Compression.NONE, bitmap(10, 3, Color.BLACK), 0, 1, 0)));
        assertEquals(19 * full.length, fitted.length);
        assertArrayEquals(full, Arrays.copyOfRange(fitted, 18 * full.length, fitted.length));
        // Width 24 scales the 16 by 2 image to 24 dots: 3 bytes a row and 2 times 24 over 16 gives
        // 3 rows.
        assertArrayEquals(concat(row(0xFF, 0xFF, 0xFF), row(0xFF, 0xFF, 0xFF), row(0xFF, 0xFF, 0xFF)),
            rowsPrintedBy(() -> assertEquals(3, print(Compression.NONE, black, 0, 2, 24))));

        // Margin -1 centres: (64 - 16) / 2 = 24 dots, three zero bytes before the black ones.
        assertArrayEquals(concat(row(0, 0, 0, 0xFF, 0xFF), row(0, 0, 0, 0xFF, 0xFF)),
            rowsPrintedBy(() -> print(Compression.NONE, black, -1, 0, 0)));
        // Margin -2 aligns right: 64 - 16 = 48 dots, six zero bytes before the black ones.
        assertArrayEquals(concat(row(0, 0, 0, 0, 0, 0, 0xFF, 0xFF), row(0, 0, 0, 0, 0, 0, 0xFF, 0xFF)),
            rowsPrintedBy(() -> print(Compression.NONE, black, -2, 0, 0)));
        // An image 80 dots wide comes out at 8 bytes a row, the 64-dot width, not 10.
        assertArrayEquals(concat(full, full), rowsPrintedBy(() -> print(Compression.NONE, bitmap(80, 2, Color.BLACK), 0, 0, 0)));
    }

    @Test
    public void dithersOrAppliesTheCallersThreshold() throws Exception {
        Bitmap gray = bitmap(64, 4, Color.rgb(100, 100, 100));

        // Dithering -1 uses the threshold list instead: gray 100 against threshold 100 comes out
        // all black, 8 full bytes in each of the 4 rows.
        BitmapPrinter.printImage(printer, Compression.NONE, gray, 0, 0, 0, 0, 64, false, 0,
            true, -1, new int[] {100}, false, false);
        byte[] threshold = rowsOf(printed());
        assertArrayEquals(concat(row(filled(8, 0xFF)), row(filled(8, 0xFF)), row(filled(8, 0xFF)), row(filled(8, 0xFF))),
            threshold);

        // With threshold 99 the same gray turns white, the page is blank, and with the flag before
        // -1 set the call returns -1.
        assertEquals(-1, BitmapPrinter.printImage(printer, Compression.NONE, gray, 0, 0, 0, 0, 64, false, 0,
            true, -1, new int[] {99}, false, false));

        // The default dithering of 0 in print gives rows of the same length as the threshold but a
        // different dot pattern.
        byte[] dithered = rowsPrintedBy(() -> print(Compression.NONE, gray, 0, 0, 0));
        assertEquals(threshold.length, dithered.length);
        assertFalse(Arrays.equals(threshold, dithered));
    }

    @Test
    public void skipsABlankPageAndAsksTheStatusAfterThePage() throws Exception {
        // With that flag set, a blank page returns -1 and sends nothing at all, not even the
        // status request that the last argument asks for.
        assertEquals(-1, BitmapPrinter.printImage(printer, Compression.FE_RLE, bitmap(16, 8, Color.WHITE), 0, 0, 0, 0, 64,
            false, 0, true, 0, null, false, true));
        assertEquals(0, printed().length);

        // With the flag clear, the white page is sent and returns its 8 rows.
        assertEquals(8, BitmapPrinter.printImage(printer, Compression.FE_RLE, bitmap(16, 8, Color.WHITE), 0, 0, 0, 0, 64,
            false, 0, false, 0, null, false, true));
        byte[] page = printed();
        // The status request 1D 50 00 00 follows PAGE_TAIL, so the last 9 + 4 = 13 bytes are
        // checked.
        assertArrayEquals(concat(PAGE_TAIL, bytes(0x1D, 0x50, 0x00, 0x00)),
            Arrays.copyOfRange(page, page.length - 13, page.length));
    }

    @Test
    public void rejectsBadImagesAndSettings() throws Exception {
        Bitmap image = bitmap(16, 2, Color.BLACK);
        // A null image gives code 1; the next calls give code 2 for a margin of the full 64 dots,
        // a width of 65, alignment -1 and dithering 5.
        assertEquals(1, code(0, 0, 0, 0, null));
        assertEquals(2, code(64, 0, 0, 0, image));
        assertEquals(2, code(0, 2, 65, 0, image));
        assertEquals(2, code(0, -1, 0, 0, image));
        assertEquals(2, code(0, 0, 0, 5, image));
        // None of the rejected calls sent any byte to the printer.
        assertEquals(0, printed().length);
    }

    @Test
    public void printsCommandDataAsBars() throws Exception {
        CommandBuffer data = new CommandBuffer();
        data.append(new int[] {0xF0, 0x0F});

        // The two data bytes make 16 dots, printed as 3 identical rows; -1 centres them as it does
        // for images, with three zero bytes first.
        BitmapPrinter.printCommandData(printer, Compression.NONE, data, 0, 3, -1, 64, false, 0, false, false);
        byte[] centred = row(0, 0, 0, 0xF0, 0x0F);
        assertArrayEquals(concat(centred, centred, centred), rowsOf(printed()));

        int printedBefore = printed().length;
        // Here there is one row, aligned right with six zero bytes, and the last argument adds the
        // 4-byte status request that the slice below trims off.
        BitmapPrinter.printCommandData(printer, Compression.NONE, data, 0, 1, -2, 64, false, 0, false, true);
        byte[] right = Arrays.copyOfRange(printed(), printedBefore, printed().length);
        assertArrayEquals(row(0, 0, 0, 0, 0, 0, 0xF0, 0x0F),
            Arrays.copyOfRange(right, NONE_HEADER, right.length - NONE_TRAILER - 4));

        // Null data gives code 10 rather than the code 1 of a null image.
        assertEquals(10, Failures.code(() -> BitmapPrinter.printCommandData(printer, Compression.NONE, null, 0, 3, 0, 64, false, 0,
            false, false)));
    }

    @Test
    public void compressesBitmaps() {
        Bitmap image = dots();

        Bitmap png = BitmapPrinter.compressBitmap(image, Bitmap.CompressFormat.PNG, 100);
        // PNG at quality 100 is lossless, so the decoded bitmap equals the original pixel for
        // pixel.
        assertTrue(image.sameAs(png));

        Bitmap jpeg = BitmapPrinter.compressBitmap(image, Bitmap.CompressFormat.JPEG, 50);
        // JPEG is lossy, so only the size is expected to survive.
        assertEquals(image.getWidth(), jpeg.getWidth());
        assertEquals(image.getHeight(), jpeg.getHeight());
    }
}
