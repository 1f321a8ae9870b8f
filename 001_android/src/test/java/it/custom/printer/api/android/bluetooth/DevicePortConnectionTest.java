/*
 * Tests DevicePortConnection on a device path: opening and identifying, a wide ID, a path that
 * cannot be opened, and data exchange. Before each test a socat process links two ptys; the test
 * opens one link while PrinterStandIn serves the other through file streams. After each test the
 * connection is closed and the process ended, so each test gets fresh links.
 */
package it.custom.printer.api.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static it.custom.printer.api.android.Failures.code;
import static org.junit.Assert.assertEquals;

import it.custom.printer.stubs.PrinterStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The port is one end of a pair of linked ptys made by socat; the printer stand-in serves the other. */
@RunWith(RobolectricTestRunner.class)
public class DevicePortConnectionTest {
    private Process socat;
    private File port;
    private File printerEnd;
    private final DevicePortConnection printer = new DevicePortConnection();

    @Before
    public void linkPtys() throws Exception {
        File dir = Files.createTempDirectory("ptys").toFile();
        port = new File(dir, "port");
        printerEnd = new File(dir, "printer");
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + port, "pty,rawer,link=" + printerEnd).start();
        // socat runs as its own process and makes the links on its own time, so this polls every
        // 10 ms for about 2 s; if they never appear, the test fails later at open.
        for (int i = 0; i < 200 && !(port.exists() && printerEnd.exists()); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void unlinkPtys() throws Exception {
        // Runs in every test, including the one that never opens this connection, so disconnect
        // has to be harmless on an unopened port.
        printer.disconnect();
        socat.destroy();
        // Waiting for the process to end keeps the next test from starting while this socat still
        // holds its links.
        socat.waitFor();
    }

    private PrinterStandIn printerOnPort(int id, int extendedId) throws Exception {
        PrinterStandIn standIn = new PrinterStandIn(id, extendedId);
        // The same path is opened for reading and writing, giving PrinterStandIn both directions
        // of the link.
        standIn.serve(new FileInputStream(printerEnd), new FileOutputStream(printerEnd));
        return standIn;
    }

    @Test
    public void opensAndIdentifies() throws Exception {
        printerOnPort(21, 0x0123);

        assertEquals(21, printer.open(port.getPath()));
        assertEquals(0x0123, printer.getPrinterIdExtended());
    }

    @Test
    public void readsAWideIdAndAOneByteExtendedId() throws Exception {
        printerOnPort(300, 7);

        assertEquals(300, printer.open(port.getPath()));
        assertEquals(7, printer.getPrinterIdExtended());
    }

    @Test
    public void aPathThatCannotBeOpenedGivesCode3() {
        // The directory none does not exist, so the open fails with code 3.
        assertEquals(3, code(() -> new DevicePortConnection().open(new File(port.getParentFile(), "none/port").getPath())));
    }

    @Test
    public void exchangesDataAndDisconnects() throws Exception {
        PrinterStandIn standIn = printerOnPort(21, 1);
        printer.open(port.getPath());

        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 253);
        }
        printer.write(data);
        assertArrayEquals(new byte[] {21}, printer.writeAndRead(new byte[] {0x1D, 0x49, 0x01}, 10));
        // The ID query is not among the expected bytes, so received() is expected to hold only
        // data.
        assertArrayEquals(data, standIn.received());
        assertEquals(2, code(() -> printer.writeAndRead(data, 0)));

        printer.disconnect();
        // After disconnect, asking the ID gives code 3 while write gives code 4.
        assertEquals(3, code(printer::getPrinterId));
        assertEquals(4, code(() -> printer.write(data)));
    }
}
