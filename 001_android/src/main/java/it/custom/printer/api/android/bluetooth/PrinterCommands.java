package it.custom.printer.api.android.bluetooth;

public class PrinterCommands {
    /** ESC @: initialize the printer. */
    public static final int[] INIT = {0x1B, 0x40};
    /** GS I: the printer ID query, followed by its sub-command. */
    public static final int[] PRINTER_ID_PREFIX = {0x1D, 0x49};
    public static final int[] PRINTER_ID_SUB = {0x01};
    public static final int[] PRINTER_ID_EXTENDED_SUB = {0x05};
    /** The whole wide ID query: the reply is two bytes, high byte first. */
    public static final int[] PRINTER_ID_WIDE = {0x1D, 0x49, 0xFF};
}
