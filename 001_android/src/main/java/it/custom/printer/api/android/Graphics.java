/*
 * Converts an Android Bitmap into a one-bit dithered raster and streams it to a PrinterOutput as
 * printer command bytes. printImage checks the alignment and margin arguments, works out the
 * output size, and builds a MonoBitmap through ditherImage, which reads each pixel through
 * grayValue. It then passes that bitmap to one of three senders, chosen by Compression. Each
 * sender writes a header, encodes rows with its matching line encoder, handles blank rows its own
 * way, and writes to the output in chunks once its buffer reaches the size limit. The three line
 * encoders clip and pack rows the same way, and differ only in how they compress and frame the row
 * bytes.
 */
package it.custom.printer.api.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Every member is static, and the fields are constant command sequences shared by the senders, so
 * calls share no mutable state.
 */
abstract class Graphics {
    /**
     * Picks the sender in printImage: NONE goes to sendRaw, FE_RLE to sendFeRle, and SINGLE_LINE
     * to sendSingleLine.
     */
    public enum Compression {
        NONE,
        FE_RLE,
        SINGLE_LINE
    }

    /**
     * Flush threshold of 200 KiB, checked only after a non-blank row is appended, so a single
     * write can exceed it by up to one encoded row.
     */
    private static final int BUFFER_LIMIT = 200 * 1024;
    /**
     * Image rows are placed from this vertical offset and the page length is increased by it, so
     * row i lands at position i + 16; sendSingleLine sends it instead as its first spacing value.
     */
    private static final int N_HEADER_LINES = 16;

    // Reusable command byte sequences
    private static final int[] CANCEL_COMMAND = {24};
    private static final int[] RASTER_MODE_HEADER = {27, 42, 't'};
    private static final int[] SET_R_COMMAND = {'R'};
    private static final int[] PAGE_FORMAT_HEADER = {27, 38, 'l'};
    private static final int[] PAGE_MODE_P = {'P'};
    private static final int[] PAGE_FORMAT_ALT = {27, 38, 'l'};
    private static final int[] TRANSFER_END_T = {'T'};
    private static final int[] RLE_LINE_MODE_0 = {27, 42, 'b', '0', 'M'};
    private static final int[] RLE_LINE_MODE_2 = {27, 42, 'b', '2', 'M'};
    private static final int[] POSITION_HEADER = {27, 42, 'p'};
    private static final int[] HORIZONTAL_END_X = {'X'};
    private static final int[] POSITION_HEADER_ALT = {27, 42, 'p'};
    private static final int[] VERTICAL_END_Y = {'Y'};
    private static final int[] LINE_DATA_HEADER = {27, 42, 'b'};
    private static final int[] LINE_WIDTH_END_W = {'W'};
    private static final int[] BLANK_LINE_CODE = {27, 42, 'b', '1', 'W', 0};
    private static final int[] RASTER_END_CODE = {27, 42, 'r', 'B'};
    private static final int[] LINE_SPACING_CMD = {27, 'A'};
    private static final int[] GS_WIDTH_HEADER = {29, 'W'};

    /**
     * horizontalAlignment 0 keeps the source size, 1 scales the image to fill the width left after
     * the margin, and 2 scales it to customImageWidth; throws code 1 for a null image and code 2
     * for any geometry that does not fit escPosWidth.
     */
    public static void printImage(final PrinterOutput output, final Compression compression,
                                  final Bitmap image, final int alignment, final int leftMvtUnits,
                                  final int horizontalAlignment, final int customImageWidth,
                                  final int escPosWidth, final boolean supportsLeftMargin) throws CustomException {

        if (image == null) {
            throw new CustomException(1L, "image Null");
        }

        if (horizontalAlignment < 0 || horizontalAlignment > 3) {
            throw new CustomException(2L);
        }

        int imageWidth = customImageWidth;
        // Only mode 2 uses the custom width; a value of zero or less falls back to the bitmap's
        // own width.
        if (horizontalAlignment == 2 && imageWidth <= 0) {
            imageWidth = image.getWidth();
            DebugLog.log("imgWidth = 0. Forced to Image Width: " + imageWidth);
        }

        if (horizontalAlignment == 2
                && (imageWidth <= 0 || imageWidth > escPosWidth)) {
            throw new CustomException(2L);
        }

        // 0 aligns left, -1 centres, -2 aligns right; other values are used as the margin itself
        int resolvedMargin = leftMvtUnits;
        if (leftMvtUnits == 0) {
            resolvedMargin = 0;
            DebugLog.log("leftMargin = IMAGE_ALIGN_TO_LEFT. Forced to Left Margin: " + resolvedMargin);
        } else if (leftMvtUnits == -1) {
            if (horizontalAlignment == 0) {
                // Example: escPosWidth 576 and a 400-pixel image give a margin of (576 - 400) / 2
                // = 88.
                resolvedMargin = (escPosWidth - image.getWidth()) / 2;
            } else if (horizontalAlignment == 1) {
                // Mode 1 stretches across the whole width, so centring and right alignment both
                // reduce to a zero margin.
                resolvedMargin = 0;
            } else if (horizontalAlignment == 2) {
                resolvedMargin = (escPosWidth - imageWidth) / 2;
            }
            DebugLog.log("leftMargin = IMAGE_ALIGN_TO_CENTER. Forced to Left Margin: " + resolvedMargin);
        } else if (leftMvtUnits == -2) {
            if (horizontalAlignment == 0) {
                resolvedMargin = escPosWidth - image.getWidth();
            } else if (horizontalAlignment == 1) {
                resolvedMargin = 0;
            } else if (horizontalAlignment == 2) {
                resolvedMargin = escPosWidth - imageWidth;
            }
            DebugLog.log("leftMargin = IMAGE_ALIGN_TO_RIGHT. Forced to Left Margin: " + resolvedMargin);
        }

        // Rejects any other negative input and any computed margin from an oversized image, e.g. a
        // 700-pixel image centred on 576 gives (576 - 700) / 2 = -62 and throws.
        if (resolvedMargin < 0 || resolvedMargin > escPosWidth - 1) {
            throw new CustomException(2L);
        }

        if (horizontalAlignment == 2
                && imageWidth + resolvedMargin > escPosWidth) {
            throw new CustomException(2L);
        }

        // drawWidth is the number of columns whose error carry is refreshed per row in
        // ditherImage; finalImageWidth and finalImageHeight size the mono bitmap.
        int drawWidth = 0;
        int drawHeight = image.getHeight();
        int sourceWidth = image.getWidth();
        int finalImageWidth = image.getWidth();
        int finalImageHeight = image.getHeight();
        switch (horizontalAlignment) {
            case 0:
                finalImageHeight = drawHeight;
                finalImageWidth = sourceWidth;
                // Mode 0 is not scaled, so drawWidth is clipped to the columns left after the
                // margin while the bitmap keeps the full source width.
                if (sourceWidth + resolvedMargin > escPosWidth) {
                    drawWidth = escPosWidth - resolvedMargin;
                } else {
                    drawWidth = finalImageWidth;
                }
                break;
            case 1:
                finalImageWidth = escPosWidth - resolvedMargin;
                // Multiplying before dividing keeps the aspect ratio in integer maths, e.g. width
                // 576 with a 400x300 source gives 576 * 300 / 400 = 432 rows.
                finalImageHeight = finalImageWidth * drawHeight / sourceWidth;
                drawWidth = finalImageWidth;
                break;
            case 2:
                finalImageWidth = imageWidth;
                finalImageHeight = imageWidth * drawHeight / sourceWidth;
                if (finalImageWidth + resolvedMargin > escPosWidth) {
                    drawWidth = escPosWidth - resolvedMargin;
                } else {
                    drawWidth = finalImageWidth;
                }
                break;
        }

        DebugLog.log("New Output Image : " + finalImageWidth + " x " + finalImageHeight);
        DebugLog.log("Left Margin: " + resolvedMargin);

        final MonoBitmap mono = ditherImage(image, finalImageWidth, finalImageHeight, drawWidth);
        DebugLog.log("Converted to BW");
        DebugLog.log("Start send data to printer");
        if (compression == Compression.NONE) {
            DebugLog.log("Compression : NONE");
            sendRaw(output, mono, alignment, resolvedMargin, finalImageHeight, escPosWidth, supportsLeftMargin);
        } else if (compression == Compression.FE_RLE) {
            DebugLog.log("Compression : FE-RLE");
            sendFeRle(output, mono, alignment, resolvedMargin, finalImageHeight, escPosWidth, supportsLeftMargin);
        } else if (compression == Compression.SINGLE_LINE) {
            DebugLog.log("Compression : NONE (SINGLE LINE)");
            sendSingleLine(output, mono, alignment, resolvedMargin, finalImageHeight, escPosWidth);
        }

        DebugLog.log("End send data to printer");
    }

    /**
     * Resamples the source to width x height by nearest neighbour and applies Floyd-Steinberg
     * error diffusion against a fixed threshold of 128. dErr[i][0] carries error into the current
     * row and dErr[i][1] into the next.
     */
    private static MonoBitmap ditherImage(final Bitmap src, final int width,
                                          final int height, final int drawWidth) {
        int c, d;
        int f;
        int limit;

        // Asks the runtime for a collection before the large allocations below; the runtime may
        // ignore the request.
        System.gc();

        int w = src.getWidth();
        int h = src.getHeight();

        DebugLog.log("Create imageOutColors");
        final MonoBitmap mono = new MonoBitmap(width, height);
        DebugLog.log("Create imageOutColors End");
        DebugLog.log("Create dErr");
        final int[][] dErr = new int[width][2];
        for (int i = 0; i < width; i++) {
            dErr[i][1] = dErr[i][0] = 0;
        }
        DebugLog.log("Create dErr End");

        limit = 128;
        DebugLog.log("Threshold: " + limit);

        // Source-to-output ratios for nearest-neighbour sampling; e.g. 400 source columns into 576
        // gives rapX of about 0.694, so output column 100 reads source column 69.
        double rapX = w / (double) width;
        double rapY = h / (double) height;

        DebugLog.log("rapX: " + rapX);
        DebugLog.log("rapY: " + rapY);

        //Floyd - Steinberg
        DebugLog.log("Start Dithering");
        for (int j = 0; j < height; j++) {
            // Moves the next-row error into the current slot before the row is scanned, but only
            // for the first drawWidth columns.
            for (int i = 0; i < drawWidth; i++) {
                dErr[i][0] = dErr[i][1];
                dErr[i][1] = 0;
            }

            int sourceY = (int) (rapY * j);
            for (int i = 0; i < width; i++) {
                f = grayValue(src, (int) (rapX * i), sourceY);
                // Pure black and pure white samples skip the carried error, so solid areas stay
                // solid.
                if (f != 0 && f != 255) {
                    f += dErr[i][0];
                }
                // d is the quantisation error, e.g. f = 200 gives c = 255 and d = -55, which is
                // then spread to neighbours.
                if (f >= limit) {
                    c = 255;
                    d = f - c;
                } else {
                    c = 0;
                    d = f - c;
                }
                // In the mono bitmap 1 marks white and 0 marks black (a dot to print).
                mono.pixels[i][j] = (byte) (c == 0 ? 0 : 1);
                // Overwritten on each black pixel, so it ends holding the rightmost black column
                // of the row.
                if (mono.pixels[i][j] == 0) mono.firstDot[j] = i;
                // Weights 7, 3, 5 and 1 sixteenths come from the arithmetic shift, which rounds
                // negatives down: 7 * -55 = -385, and -385 >> 4 = -25.
                if (i < width - 1)
                    dErr[i + 1][0] += (7 * d) >> 4;
                if (i > 0 && j < height - 1)
                    dErr[i - 1][1] += (3 * d) >> 4;
                if (j < height - 1) dErr[i][1] += (5 * d) >> 4;
                if (i < width - 1 && j < height - 1)
                    dErr[i + 1][1] += d >> 4;
            }
        }
        DebugLog.log("End Dithering");

        return mono;
    }

    /**
     * Returns 0-255 brightness; alpha is not considered, only the colour channels.
     */
    private static int grayValue(final Bitmap bmap, final int x, final int y) {
        int gray = 0;
        // Any failure in reading the pixel leaves gray at 0, so the pixel is treated as black.
        try {
            gray = bmap.getPixel(x, y);
        } catch (final Exception e) {
        }

        // RGB -> gray
        int r, g, b;
        r = Color.red(gray);
        g = Color.green(gray);
        b = Color.blue(gray);

        // Equal channels are already gray and are returned as is; other colours use 0.30/0.59/0.11
        // weighting, truncated.
        if (r == g && g == b) {
            gray = b;
        } else {
            gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);
        }

        return gray;
    }

    /**
     * Writes a page whose rows use run-length compressed data and skips blank rows by moving the
     * vertical position instead of sending them.
     */
    private static void sendFeRle(final PrinterOutput output, final MonoBitmap mono, final int alignment,
                                  final int leftMargin, final int height,
                                  final int escPosWidth, final boolean supportsLeftMargin) throws CustomException {
        final CommandBuffer buf = new CommandBuffer();
        // The page length includes the 16-row offset the first row is placed at.
        final int actualHeight = height + N_HEADER_LINES;
        buf.append(PrinterCommands.INIT);
        buf.append(RASTER_MODE_HEADER);
        buf.append(alignment);
        buf.append(SET_R_COMMAND);
        buf.append(PAGE_FORMAT_HEADER);
        buf.append(actualHeight);
        buf.append(PAGE_MODE_P);
        // The extra page-format command is only sent for printers that accept a left margin; its
        // value is escPosWidth plus 16.
        if (supportsLeftMargin) {
            buf.append(PAGE_FORMAT_ALT);
            buf.append(escPosWidth + N_HEADER_LINES);
            buf.append(TRANSFER_END_T);
        }
        // Line mode 2 selects the compressed row format produced by encodeRleLine; the trailer
        // sets mode 0 back.
        buf.append(RLE_LINE_MODE_2);
        buf.append(POSITION_HEADER_ALT);
        buf.append(N_HEADER_LINES);
        buf.append(VERTICAL_END_Y);
        buf.append(POSITION_HEADER);
        buf.append(0);
        buf.append(HORIZONTAL_END_X);

        CommandBuffer line;
        // Number of blank rows since the last printed row; trailing blank rows are never sent, so
        // the declared page length covers them.
        int blank = 0;

        DebugLog.log("Send GAM Page");
        for (int i = 0; i < height; i++) {
            line = encodeRleLine(mono, i, escPosWidth, leftMargin);

            if (line == null) {
                blank++;
            } else {
                // Skip blank rows by repositioning vertically
                if (blank != 0) {
                    // Jumps straight to the absolute position of row i, so the skipped rows need
                    // no data.
                    buf.append(POSITION_HEADER_ALT);
                    buf.append(i + N_HEADER_LINES);
                    buf.append(VERTICAL_END_Y);
                    blank = 0;
                }
                buf.append(line);
                if (buf.size() >= BUFFER_LIMIT) {
                    output.write(buf.toBytes());
                    buf.clear();
                }
            }
        }
        DebugLog.log("Send GAM Page End");
        // Anything left below the threshold goes out in one final write together with the trailer.
        buf.append(RLE_LINE_MODE_0);
        buf.append(RASTER_END_CODE);
        output.write(buf.toBytes());
    }

    /**
     * Same page header as sendFeRle but in line mode 0, sending every row uncompressed.
     */
    private static void sendRaw(final PrinterOutput output, final MonoBitmap mono, final int alignment,
                                final int leftMargin, final int height, final int escPosWidth,
                                final boolean supportsLeftMargin) throws CustomException {
        final CommandBuffer buf = new CommandBuffer();
        final int actualHeight = height + N_HEADER_LINES;
        buf.append(PrinterCommands.INIT);
        buf.append(RASTER_MODE_HEADER);
        buf.append(alignment);
        buf.append(SET_R_COMMAND);
        buf.append(PAGE_FORMAT_HEADER);
        buf.append(actualHeight);
        buf.append(PAGE_MODE_P);
        if (supportsLeftMargin) {
            buf.append(PAGE_FORMAT_ALT);
            buf.append(escPosWidth + N_HEADER_LINES);
            buf.append(TRANSFER_END_T);
        }
        buf.append(RLE_LINE_MODE_0);
        buf.append(POSITION_HEADER_ALT);
        buf.append(N_HEADER_LINES);
        buf.append(VERTICAL_END_Y);
        buf.append(POSITION_HEADER);
        buf.append(0);
        buf.append(HORIZONTAL_END_X);

        CommandBuffer line;

        DebugLog.log("Send GAM Page");
        for (int i = 0; i < height; i++) {
            line = encodeRawLine(mono, i, escPosWidth, leftMargin);

            // Blank rows still take one short line command, so positions advance without any
            // repositioning command.
            if (line == null) {
                buf.append(BLANK_LINE_CODE);
            } else {
                buf.append(line);
                if (buf.size() >= BUFFER_LIMIT) {
                    output.write(buf.toBytes());
                    buf.clear();
                }
            }
        }
        DebugLog.log("Send GAM Page End");
        buf.append(RLE_LINE_MODE_0);
        buf.append(RASTER_END_CODE);
        output.write(buf.toBytes());
    }

    /**
     * Sends rows as separate commands without the page setup and advances the paper over blank
     * runs through the spacing command.
     */
    private static void sendSingleLine(final PrinterOutput output, final MonoBitmap mono, final int alignment,
                                       final int leftMargin, final int height, final int escPosWidth) throws CustomException {
        final CommandBuffer buf = new CommandBuffer();
        buf.append(CANCEL_COMMAND);
        buf.append(RASTER_MODE_HEADER);
        buf.append(alignment);
        buf.append(SET_R_COMMAND);
        buf.append(LINE_SPACING_CMD);
        // Initial spacing bytes are 0 and 16, high byte first.
        buf.write(0);
        buf.write(N_HEADER_LINES);

        CommandBuffer line;

        int blank = 0;

        DebugLog.log("Send Data");
        for (int i = 0; i < height; i++) {
            line = encodeWideLine(mono, i, escPosWidth, leftMargin);
            if (line == null) {
                blank++;
            } else {
                // The blank-row count goes out as two bytes, high then low, e.g. 300 blank rows
                // send 0x01 and 0x2C.
                if (blank != 0) {
                    buf.append(LINE_SPACING_CMD);
                    buf.write(blank >> 8 & 0xFF);
                    buf.write(blank & 0xFF);
                    blank = 0;
                }
                buf.append(line);
                if (buf.size() >= BUFFER_LIMIT) {
                    output.write(buf.toBytes());
                    buf.clear();
                }
            }
        }
        DebugLog.log("Send Data End");

        // Unlike the page senders, no end sequence follows; only the remaining buffered bytes are
        // written.
        output.write(buf.toBytes());
    }

    /**
     * Packs one row into bytes, compresses them, and returns the framed row, or null when the
     * clipped row has no pixels so callers can treat it as blank.
     */
    private static CommandBuffer encodeRleLine(final MonoBitmap mono, final int y,
                                               final int escPosWidth, final int leftMargin) {
        final CommandBuffer line = new CommandBuffer();
        final CommandBuffer bline = new CommandBuffer();
        int i, c, cc;

        // Clip the row to the printable width
        int maxCount;
        // maxCount is the smaller of the image width plus margin and escPosWidth; count is the row
        // length limited to it.
        if (mono.width + leftMargin > escPosWidth) {
            maxCount = escPosWidth;
        } else {
            maxCount = mono.width + leftMargin;
        }
        int count;
        if ((count = mono.rowLength(y)) > maxCount) count = maxCount;

        if (count > 0) {

            int bcount = 0, n;

            //encoder
            int[] buf = new int[escPosWidth];
            int v = 0x80;
            int bi = 0;

            // The margin is packed as white bits, eight per zero byte; a leftover margin keeps v
            // shifted, e.g. a margin of 10 emits one zero byte and starts the image at bit 0x20.
            for (i = 0; i < leftMargin; i++) {
                v >>= 1;
                if (v == 0) {
                    //Send
                    buf[bcount++] = 0;
                    v = 0x80;
                    bi = 0;
                }
            }

            for (i = 0; i < count; i++) {
                // Bits fill from the most significant end, and a set bit means a black dot.
                if (mono.pixel(i, y) == 0) bi |= v;

                v >>= 1;
                if (v == 0) {
                    //Send
                    buf[bcount++] = bi;
                    v = 0x80;
                    bi = 0;

                }
            }
            // Flushes a partly filled last byte; its unused low bits stay zero (white).
            if (v != 0x80) buf[bcount++] = bi;

            //data compression
            n = 0;
            c = -1;
            cc = 0;
            for (bi = 0; bi < bcount; bi++) {
                v = buf[bi];
                if (c == -1) {
                    c = v;
                    n = 1;
                } else if (c != v || n >= 250) {
                    if (n == 1) {
                        bline.write(c);
                        c = v;
                        n = 1;
                        cc++;
                    } else {
                        bline.write(c);
                        bline.write(c);
                        bline.write(n);
                        c = v;
                        n = 1;
                        cc += 3;
                    }
                } else {
                    n++;
                }
            }
            // Writes the last open run, e.g. bytes 0,0,0,FF end as 0,0,3,FF with cc = 4.
            if (n == 1) {
                bline.write(c);
                cc++;
            } else {
                bline.write(c);
                bline.write(c);
                bline.write(n);
                cc += 3;
            }

            // The count in the header is the compressed length, not the pixel width.
            line.append(LINE_DATA_HEADER);
            line.append(cc);
            line.append(LINE_WIDTH_END_W);
            line.append(bline);
        } else return null;

        return line;
    }

    /**
     * Same clipping and packing as encodeRleLine but writes the packed bytes uncompressed, framed
     * with their byte count.
     */
    private static CommandBuffer encodeRawLine(final MonoBitmap mono, final int y,
                                               final int escPosWidth, final int leftMargin) {
        final CommandBuffer line = new CommandBuffer();
        final CommandBuffer bline = new CommandBuffer();
        int i, c;

        // Clip the row to the printable width
        int maxCount;
        if (mono.width + leftMargin > escPosWidth) {
            maxCount = escPosWidth;
        } else {
            maxCount = mono.width + leftMargin;
        }
        int count;
        if ((count = mono.rowLength(y)) > maxCount) count = maxCount;

        if (count > 0) {

            c = 0;
            int v = 0x80;
            for (i = 0; i < leftMargin; i++) {
                v >>= 1;
                if (v == 0) {
                    //Send
                    bline.write(0);
                    c = 0;
                    v = 0x80;
                }
            }
            for (i = 0; i < count; i++) {
                if (mono.pixel(i, y) == 0) c |= v;
                v >>= 1;
                if (v == 0) {
                    //Send
                    bline.write(c);
                    c = 0;
                    v = 0x80;
                }

            }
            if (v != 0x80) bline.write(c);

            line.append(LINE_DATA_HEADER);
            line.append(bline.size());
            line.append(LINE_WIDTH_END_W);
            line.append(bline);
        } else return null;

        return line;
    }

    /**
     * Same packing as encodeRawLine, framed with the short width header; the byte count is written
     * with write rather than append, unlike the other encoders.
     */
    private static CommandBuffer encodeWideLine(final MonoBitmap mono, final int y,
                                                final int escPosWidth, final int leftMargin) {

        final CommandBuffer line = new CommandBuffer();
        final CommandBuffer bline = new CommandBuffer();
        int i;

        // Clip the row to the printable width
        int maxCount;
        if (mono.width + leftMargin > escPosWidth) {
            maxCount = escPosWidth;
        } else {
            maxCount = mono.width + leftMargin;
        }
        int count;
        if ((count = mono.rowLength(y)) > maxCount) count = maxCount;

        if (count > 0) {

            int v;
            int c2 = 0;
            v = 0x80;
            for (i = 0; i < leftMargin; i++) {
                v >>= 1;
                if (v == 0) {
                    //Send
                    bline.write(0);
                    c2 = 0;
                    v = 0x80;
                }
            }
            for (i = 0; i < count; i++) {
                if (mono.pixel(i, y) == 0) c2 |= v;
                v >>= 1;
                if (v == 0) {
                    //Send
                    bline.write(c2);
                    c2 = 0;
                    v = 0x80;
                }

            }
            if (v != 0x80) bline.write(c2);

            line.append(GS_WIDTH_HEADER);
            line.write(bline.size());
            line.append(bline);
        } else return null;

        return line;
    }

    /**
     * Encodes the bitmap in memory in the given format and quality, then decodes it back, so the
     * result carries any loss from that format; BitmapFactory returns null if the bytes cannot be
     * decoded.
     */
    private static Bitmap compressBitmap(final Bitmap bitmap,
                                         final Bitmap.CompressFormat compressedFormat,
                                         final int quality) {
        final ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
        bitmap.compress(compressedFormat, quality, compressedStream);
        final byte[] byteArray = compressedStream.toByteArray();
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
}
