package it.custom.printer.api.android.util;

/**
 * Pauses, in milliseconds, after a connection is made and before the printer is first asked.
 */
public class ConnectionConfig {
    public static int connectDelay = 0;
    public static int openDelay = 0;
}
