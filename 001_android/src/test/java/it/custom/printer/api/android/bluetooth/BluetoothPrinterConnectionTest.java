/*
 * Robolectric tests of BluetoothPrinterConnection against shadowed Bluetooth: scanning, connecting
 * and identifying, failing to connect, and data exchange with write failures. Each test builds
 * named remote devices and has PrinterStandIn advertise them or serve GATT for them before the
 * connection is used.
 */
package it.custom.printer.api.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static it.custom.printer.api.android.Failures.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import it.custom.printer.stubs.PrinterStandIn;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterConnectionTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every call below expects an enabled adapter; with it off, scanning gives code 8, as the
        // end of findsEachPrinterOnce checks.
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void findsEachPrinterOnce() throws Exception {
        // With nothing advertising, the scan is expected to give null, not an empty array.
        assertNull(BluetoothPrinterConnection.scanForDevices(200));

        BluetoothDevice first = device("00:11:22:33:44:01", "TG2480 LE");
        BluetoothDevice second = device("00:11:22:33:44:02", "KPM180 LE");
        // first is advertised twice and one device has no name; the result is expected to hold
        // first once and drop the nameless device.
        PrinterStandIn.advertise(3540, first, device("00:11:22:33:44:03", null), second, first);
        PrinterStandIn.advertise(76, device("00:11:22:33:44:04", "Phone"));
        // The phone from the other advertise call is left out, and first and second come back in
        // the order they were first advertised.
        assertArrayEquals(new BluetoothDevice[] {first, second}, BluetoothPrinterConnection.scanForDevices(500));

        shadowOf(adapter).setEnabled(false);
        assertEquals(8, code(() -> BluetoothPrinterConnection.scanForDevices(200)));
    }

    @Test
    public void connectsAndIdentifies() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:01", "TG2480 LE");
        // Serving PrinterStandIn.SERVICE is what connect needs; the next test serves another UUID
        // and expects code 3.
        new PrinterStandIn(21, 0x0123).serveGatt(device, PrinterStandIn.SERVICE);
        BluetoothPrinterConnection printer = new BluetoothPrinterConnection();

        // connect is expected to return the first number given to PrinterStandIn, and
        // getPrinterIdExtended the second.
        assertEquals(21, printer.connect(device, context));
        assertEquals(0x0123, printer.getPrinterIdExtended());
        printer.disconnect();

        BluetoothDevice wide = device("00:11:22:33:44:02", "KPM180 LE");
        // 300 does not fit in one byte, so this case checks that connect reads an ID wider than 8
        // bits.
        new PrinterStandIn(300, 7).serveGatt(wide, PrinterStandIn.SERVICE);
        printer = new BluetoothPrinterConnection();
        assertEquals(300, printer.connect(wide, context));
        assertEquals(7, printer.getPrinterIdExtended());
        printer.disconnect();
    }

    @Test
    public void aPrinterOutOfRangeOrADeviceWithoutThePrinterServiceGivesCode3() {
        BluetoothDevice device = device("00:11:22:33:44:05", "Watch");
        new PrinterStandIn(21, 1).serveGatt(device, UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"));

        // A device that serves only another service is expected to fail with code 3, the same as
        // one out of range.
        assertEquals(3, code(() -> new BluetoothPrinterConnection().connect(device, context)));

        BluetoothDevice outOfRange = device("00:11:22:33:44:06", "TG2480 LE");
        assertEquals(3, code(() -> new BluetoothPrinterConnection().connect(outOfRange, context)));
        // No GATT is served for outOfRange, yet connect is expected to have opened one and closed
        // it on failure.
        assertTrue(shadowOf(shadowOf(outOfRange).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void exchangesDataAndDisconnects() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:01", "TG2480 LE");
        PrinterStandIn standIn = new PrinterStandIn(21, 1);
        standIn.serveGatt(device, PrinterStandIn.SERVICE);
        BluetoothPrinterConnection printer = new BluetoothPrinterConnection();
        printer.connect(device, context);

        // The values cycle through 0..250; comparing the whole array with received() checks that
        // every byte arrived once and in order.
        byte[] data = new byte[1300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        printer.write(data);
        assertArrayEquals(data, standIn.received());
        // The reply 00 15 is the ID 21, high byte first, as PRINTER_ID_WIDE describes; 10 is only
        // an upper bound on the reply length.
        assertArrayEquals(new byte[] {0x00, 0x15}, printer.writeAndRead(new byte[] {0x1D, 0x49, (byte) 0xFF}, 10));
        // A readSize of 0 is rejected with code 2.
        assertEquals(2, code(() -> printer.writeAndRead(data, 0)));

        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // From here every characteristic write fails, which write is expected to report as code 4.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertEquals(4, code(() -> printer.write(data)));
        printer.disconnect();
        assertTrue(shadowOf(gatt).isClosed());
        // After disconnect the GATT is closed, and write still gives code 4 rather than the code 3
        // of a refused connection.
        assertEquals(4, code(() -> printer.write(data)));
    }
}
