/*
 * Collects command bytes in memory: every value appended is cut to its low 8 bits, and the bytes
 * come back as one array in the order they were appended.
 */
package it.custom.printer.api.android.util;

import java.io.ByteArrayOutputStream;

/**
 * A growing buffer of command bytes.
 */
public class CommandBuffer {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void append(int[] values) {
        for (int value : values) {
            appendByte(value);
        }
    }

    /**
     * Two bytes, high byte first.
     */
    public void appendWord(int value) {
        // Example: 0x0123 writes 0x01 then 0x23; appendByte masks both, so any bits from 16 up are
        // dropped.
        appendByte(value >> 8);
        appendByte(value);
    }

    public void appendByte(int value) {
        bytes.write(value & 0xFF);
    }

    public void append(CommandBuffer other) {
        byte[] data = other.toByteArray();
        bytes.write(data, 0, data.length);
    }

    public int size() {
        return bytes.size();
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    public void reset() {
        bytes.reset();
    }

    public byte byteAt(int index) {
        // Copies the whole buffer to read one byte; an index outside 0..size()-1 throws
        // ArrayIndexOutOfBoundsException.
        return toByteArray()[index];
    }
}
