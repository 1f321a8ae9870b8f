package it.custom.printer.api.android;

/**
 * The library's error, told apart by its code: 1 null image, 2 bad argument, 3 connection error,
 * 4 communication error, 8 Bluetooth off or absent, 10 null data.
 */
public class CustomException extends Exception {
    private final long code;

    public CustomException(long code) {
        this(code, "Error " + code);
    }

    public CustomException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
