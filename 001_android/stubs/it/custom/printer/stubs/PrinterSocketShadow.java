/*
 * Stand-in for the printer's end of a Bluetooth classic link (not part of the library): a
 * Robolectric shadow of BluetoothSocket that, at connect(), hands the socket's pipes to the printer
 * in range. With no printer in range, connect() fails as it would out of reach.
 */
package it.custom.printer.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {
    /** The printer that the next socket reaches, null for none. */
    public static PrinterStandIn printerInRange;

    @Implementation
    @Override
    protected void connect() throws IOException {
        PrinterStandIn printer = printerInRange;
        if (printer == null) {
            throw new IOException("No printer in range");
        }
        super.connect();
        printer.serve(getOutputStreamSink(), getInputStreamFeeder());
    }
}
