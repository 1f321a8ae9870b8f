/*
 * Robolectric tests of the classic Bluetooth BluetoothPrinter: listing paired devices, connecting
 * and identifying, retrying after a failed connect, and data exchange with argument checks.
 * PrinterSocketShadow stands in for the sockets, and its static printerInRange decides which
 * PrinterStandIn, if any, answers a connection.
 */
package it.custom.printer.api.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static it.custom.printer.api.android.Failures.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import it.custom.printer.stubs.PrinterSocketShadow;
import it.custom.printer.stubs.PrinterStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class BluetoothPrinterTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothPrinter printer;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // printerInRange is static, so a value left by an earlier test would otherwise answer this
        // test's connections.
        PrinterSocketShadow.printerInRange = null;
    }

    @After
    public void tearDown() throws Exception {
        // listsPairedDevices never assigns printer, so disconnect runs only when a test made one.
        if (printer != null) {
            printer.disconnect();
        }
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void listsPairedDevices() throws Exception {
        // No bonded devices gives null, not an empty array.
        assertNull(BluetoothPrinter.getPairedDevices());

        BluetoothDevice first = device("00:11:22:33:44:01", "TG2480");
        BluetoothDevice second = device("00:11:22:33:44:02", "KPM180");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        // Compared as sets because the bonded devices come from a HashSet with no fixed order.
        assertEquals(Set.of(first, second), Set.of(BluetoothPrinter.getPairedDevices()));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off the call is expected to throw code 8 instead of returning null.
        assertEquals(8, code(BluetoothPrinter::getPairedDevices));
    }

    @Test
    public void connectsOnChannelOneAndAsksTheIdsAgain() throws Exception {
        PrinterSocketShadow.printerInRange = new PrinterStandIn(21, 0x0123);
        printer = new BluetoothPrinter();

        assertEquals(21, printer.connect(device("00:11:22:33:44:01", "TG2480")));
        // getPrinterId after connect is expected to give the same ID that connect returned.
        assertEquals(21, printer.getPrinterId());
        assertEquals(0x0123, printer.getPrinterIdExtended());
    }

    @Test
    public void connectsThroughTheServiceRecordAndReadsAWideId() throws Exception {
        PrinterSocketShadow.printerInRange = new PrinterStandIn(300, 7);
        printer = new BluetoothPrinter();

        // 300 needs more than one byte, so this checks that the wide ID is read whole.
        assertEquals(300, printer.connect(device("00:11:22:33:44:02", "S'PRINT-BT 01")));
        assertEquals(7, printer.getPrinterIdExtended());
    }

    @Test
    public void aPrinterOutOfReachGivesCode3UntilItComesInReach() throws Exception {
        printer = new BluetoothPrinter();

        // printerInRange is null here, so no printer answers and connect gives code 3; the same
        // BluetoothPrinter then connects once a printer is set.
        assertEquals(3, code(() -> printer.connect(device("00:11:22:33:44:03", "TG2480"))));
        PrinterSocketShadow.printerInRange = new PrinterStandIn(21, 5);
        assertEquals(21, printer.connect(device("00:11:22:33:44:03", "TG2480")));
    }

    @Test
    public void exchangesDataAndDisconnects() throws Exception {
        PrinterStandIn standIn = new PrinterStandIn(21, 5);
        PrinterSocketShadow.printerInRange = standIn;
        printer = new BluetoothPrinter();
        printer.connect(device("00:11:22:33:44:01", "TG2480"));

        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 29);
        }
        printer.write(data);
        assertArrayEquals(new byte[] {21}, printer.writeAndRead(new byte[] {0x1D, 0x49, 0x01}, 10));
        // The single byte 0x0A gets no reply, so writeAndRead returns null, yet the byte still
        // reaches the printer.
        assertNull(printer.writeAndRead(new byte[] {0x0A}, 10));
        byte[] printed = Arrays.copyOf(data, 301);
        printed[300] = 0x0A;
        // The expected bytes leave out the ID query, so received() is expected to hold only data
        // and the trailing 0x0A.
        assertArrayEquals(printed, standIn.received());

        assertEquals(2, code(() -> printer.writeAndRead(data, 0)));
        // 0 and 1025 are both rejected with code 2, while the readSize of 10 above is accepted.
        assertEquals(2, code(() -> printer.writeAndRead(data, 1025)));

        standIn.switchOff();
        // With the printer switched off, write gives code 4, and after disconnect it still does.
        assertEquals(4, code(() -> printer.write(data)));
        printer.disconnect();
        assertEquals(4, code(() -> printer.write(data)));
    }
}
