/*
 * Manages a Bluetooth RFCOMM link to a printer. connect() picks a connector thread by the device
 * name, waits up to four seconds for it to open the shared socket, then wraps the socket in data
 * streams and queries the printer ID to test the link. The constructor starts two background
 * threads that share the streams, the timestamps and the state flag: one copies incoming bytes
 * into receiveBuffer, the other sends a two-byte keep-alive after 20 seconds without activity.
 * write() sends data in 64-byte pieces and records the times that the keep-alive thread and
 * closeStreams() rely on. disconnect() sets state 2, which ends both loops, and then closes the
 * streams and the socket.
 */
package it.custom.printer.api.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.log.Logger;
import it.custom.printer.api.android.util.ByteUtils;
import it.custom.printer.api.android.util.ConnectionConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the Bluetooth (Serial Port Profile) connection to a printer.
 */
public class BluetoothPrinter extends BasePrinterConnection {
    /**
     * Only ServiceRecordConnector passes this UUID, to createInsecureRfcommSocketToServiceRecord.
     * StandardConnector opens channel 1 by reflection instead.
     */
    private static final UUID serialPortUuid = UUID
        .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Standard mode for Bluetooth connection
     */
    public static final int MODE_STANDARD = 0;
    /**
     * Alternate Bluetooth connection mode. It is required for the printer models with <i>S'print-BT</i> in
     * their name.
     */
    public static final int MODE_ALTERNATE = 1;

    /**
     * Monitor held by the ID queries, so that each clearInput, write and read sequence runs as one
     * unit and one query cannot consume another's reply.
     */
    private String commandLock = "lock";

    /**
     * Constructor
     */
    public BluetoothPrinter() {
        // Both threads start here, before any connection exists. Each one idles until state leaves
        // 0 and connect() has created the streams.
        connected = false;

        // Collects the incoming bytes into the received data buffer (state 0: suspended, 2: final)
        readerThread = new Thread(reader = new Runnable() {
            @Override
            public void run() {
                int count;
                byte[] inBuffer = new byte[1024];

                // The loop ends when state becomes 2 or when readerThread stops pointing at this
                // thread, which disconnect() causes by nulling the field.
                while (state != 2 && readerThread == Thread.currentThread()) {
                    // State 0 means suspended: the thread polls every 50 ms and reads nothing.
                    if (state == 0) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        continue;
                    }

                    // This covers the time before connect() builds the streams and the time after
                    // closeStreams() nulls them.
                    if (socket == null || inputStream == null) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        continue;
                    }

                    count = 0;

                    try {
                        // available() is checked first so that read() does not block this loop. A
                        // read error is swallowed and count stays 0, so the loop simply polls
                        // again.
                        if (inputStream.available() > 0) {
                            count = inputStream.read(inBuffer);
                        }
                    } catch (Exception e) {
                    }

                    // Only the bytes actually read are appended. For example, if 3 bytes arrive,
                    // count is 3 and only inBuffer[0] to inBuffer[2] are added.
                    if (count > 0) {
                        // Bytes are appended one at a time, in arrival order, under the
                        // receiveBuffer lock. Consumers must lock the same object.
                        synchronized (receiveBuffer) {
                            for (int x = 0; x < count; x++) {
                                receiveBuffer.add(inBuffer[x]);
                            }
                        }
                    }
                }
            }
        });

        readerThread.start();

        // Sends a keep-alive command after 20 seconds without activity
        keepAliveThread = new Thread(keepAlive = new Runnable() {
            @Override
            public void run() {
                // The command content is fixed and is sent unchanged each time.
                byte[] keepAliveCommand = new byte[2];
                keepAliveCommand[0] = 0;
                keepAliveCommand[1] = 0x18;

                lastActivityTime = System.currentTimeMillis();

                // Uses the same exit rule as the reader: state 2, or keepAliveThread no longer
                // pointing at this thread.
                while (state != 2 && keepAliveThread == Thread.currentThread()) {
                    if (state == 0) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        // While the link is suspended or has no streams, the activity time keeps
                        // being reset. The 20-second count therefore only starts once the link is
                        // usable.
                        lastActivityTime = System.currentTimeMillis();

                        continue;
                    }

                    if (inputStream == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        lastActivityTime = System.currentTimeMillis();

                        continue;
                    }

                    try {
                        // The idle time is checked once a second, so the keep-alive goes out
                        // between 20 and about 21 seconds after the last activity.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    // Example: the last write is at t=0 and a check runs at t=21000. Since 0+20000
                    // < 21000, the keep-alive is sent. write() also refreshes lastActivityTime,
                    // and the reset below restarts the count even when the write failed.
                    if (lastActivityTime + 20000 < System.currentTimeMillis()) {
                        try {
                            write(keepAliveCommand);
                        } catch (Exception e) {
                        }

                        lastActivityTime = System.currentTimeMillis();
                    }
                }
            }
        });

        keepAliveThread.start();
    }

    @Override
    public int getType() {
        // This class reports connection type 0.
        return 0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void clearInput() throws CustomException {
        // Passes straight to the base implementation.
        super.clearInput();
    }

    /**
     * Finalizer to disconnect automatically
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs disconnect() when the object is collected, so its threads stop and its socket is
        // closed.
        disconnect();
        super.finalize();
    }

    /**
     * Closes the connection
     */
    @Override
    public void disconnect() throws CustomException {
        // State is set to 2 first, so both loops exit at their next check even if the interrupt is
        // missed. Nulling the thread fields also ends the loops through their identity check. On a
        // second call the fields are already null, and the resulting exception is swallowed by the
        // catch below.
        state = 2;

        try {
            readerThread.interrupt();
            readerThread = null;
            keepAliveThread.interrupt();
            keepAliveThread = null;
        } catch (Exception e) {
        }

        try {
            // closeStreams() may wait up to 2 seconds after the last write. If the link was
            // connected, this adds another 200 ms.
            if (socket != null) {
                closeStreams();

                if (connected) {
                    Thread.sleep(200);
                    connected = false;
                }

                socket = null;
            }

            Logger.info("Connection closed");
        } catch (Exception e) {
            Logger.info("Connection closed ERROR");
        } finally {
            // Clears the socket even when the sleep above is interrupted.
            socket = null;
        }
    }

    /**
     * Retrieves the Bluetooth paired devices
     *
     * @return the Bluetooth paired devices
     * @throws CustomException if Bluetooth is not supported or not enabled
     */
    public static BluetoothDevice[] getPairedDevices() throws CustomException {
        // Returns the bonded devices as an array, or null when there are none. It throws code 8
        // when the adapter is missing or turned off.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter != null) {
            Logger.info("Bluetooth Supported");

            if (btAdapter.isEnabled()) {
                Logger.info("Bluetooth Enabled");

                // getBondedDevices() is called twice. The first call's size sets the length of the
                // working array.
                int count = btAdapter.getBondedDevices().size();

                Logger.info("Bonded devices: " + count);

                Iterator<BluetoothDevice> it = btAdapter.getBondedDevices().iterator();
                BluetoothDevice[] devices = new BluetoothDevice[count];

                int a = 0;
                int x = 0;

                while (it.hasNext()) {
                    devices[a] = it.next();
                    x++;
                    a++;
                }

                // With no bonded devices the method returns null, not an empty array.
                if (x == 0) {
                    return null;
                }

                // Copies into an array of exactly x entries. Example: with 2 bonded devices,
                // devices[0] and devices[1] are filled, x is 2, and retDevices has length 2.
                BluetoothDevice[] retDevices = new BluetoothDevice[x];
                x = 0;

                for (a = 0; a < count; a++) {
                    retDevices[x++] = devices[a];
                }

                return retDevices;
            } else {
                throw new CustomException(8, "Bluetooth Not Enabled. Turn on bluetooth");
            }
        } else {
            Logger.info("Bluetooth Not Supported");

            throw new CustomException(8, "Bluetooth Not Supported");
        }

    }

    /**
     * The connector threads assign the socket. The two streams are created only in connect(),
     * after a connector has succeeded.
     */
    private BluetoothSocket socket = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;
    private BluetoothDevice device = null;

    public int connect(BluetoothDevice device) throws CustomException {
        restartThreads();
        this.device = device;
        int connectionMode = MODE_STANDARD;
        String deviceName = device.getName();

        Logger.info("BT Device name: " + deviceName);

        // The name is upper-cased with Locale.ROOT so the match does not depend on the default
        // locale. A null name keeps the standard mode.
        if (deviceName != null && deviceName.toUpperCase(Locale.ROOT).indexOf("S'PRINT-BT") >= 0) {
            // Use Alternative Bluetooth connection
            connectionMode = MODE_ALTERNATE;

            Logger.info("Change the BT connection mode to Alternate...");
        }

        // If the adapter is off, this only requests enable() and does not wait for it. The
        // connector keeps retrying until the 4-second deadline.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }

        try {
            // Any earlier link is flushed and closed first, so the new connector starts from a
            // null socket. Exceptions here are ignored.
            if (socket != null) {
                if (connected) {
                    try {
                        outputStream.flush();
                    } catch (Exception e) {
                    }

                    closeStreams();
                    Thread.sleep(200);
                    connected = false;
                }

                socket = null;
            }
        } catch (Exception e) {
        }

        try {
            StandardConnector standardConnector = null;
            ServiceRecordConnector serviceRecordConnector = null;

            // Only one connector runs and the other variable stays null. That is why the stop step
            // below branches on the same mode.
            if (connectionMode == MODE_STANDARD) {
                standardConnector = new StandardConnector();
                standardConnector.start();
            } else {
                serviceRecordConnector = new ServiceRecordConnector();
                serviceRecordConnector.start();
            }

            long startTime = System.currentTimeMillis();

            // Wait up to 4 seconds for the connector thread
            while (true) {
                // The deadline is checked before the flag. Example: starting at t=0, the first
                // check after 4000 ms ends the loop with connected false, unless a connector has
                // already set it to true.
                if (startTime + 4000 < System.currentTimeMillis()) {
                    connected = false;
                    Logger.error("TO exit from Bluetooth Open Socket...");
                    break;
                }

                if (!connected) {
                    try {
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                }

                if (connected) {
                    break;
                }
            }

            // Both connectors are stopped whether or not the wait succeeded. cancel() is only
            // checked at the top of the connector loop, and interrupt() only shortens its sleeps;
            // join() waits for its last attempt to end, so that it touches the socket no more.
            // A socket that it opened too late is closed by the disconnect below.
            try {
                if (connectionMode == MODE_STANDARD) {
                    standardConnector.cancel();
                    standardConnector.interrupt();
                    standardConnector.join();
                    standardConnector = null;
                } else {
                    serviceRecordConnector.cancel();
                    serviceRecordConnector.interrupt();
                    serviceRecordConnector.join();
                    serviceRecordConnector = null;
                }
            } catch (Exception e) {
            }

            // After join() the flag is final. It is true only if a connector's connect() returned
            // before cancel() was called.
            if (!connected) {
                throw new CustomException(3, "Connection Error");
            }

            Logger.info("Bluetooth Open Socket...");

            // The streams exist only from here on. Until now the reader and keep-alive threads
            // have idled on a null inputStream.
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());
            connectionInfo = "ADDRESS:" + device.getAddress() + " NAME:" + device.getName();

            Logger.info("Bluetooth Open Socket OK");

            // If the connection was established, wait some time before using it
            state = 1;

            try {
                // The link gets a fixed 100 ms pause, plus ConnectionConfig.connectDelay when that
                // is positive, before the test command.
                Thread.sleep(100);
            } catch (Exception e) {
            }

            if (ConnectionConfig.connectDelay > 0) {
                Thread.sleep(ConnectionConfig.connectDelay);
            }

            // Test the connection executing a command, in order to resolve some connection issues
            return getPrinterId();
        } catch (Exception e) {
            // Every failure becomes code 3 after disconnect(), including the timeout thrown above
            // and any error from getPrinterId(). This also stops the background threads.
            Logger.error("BTConnect Error " + e.getMessage());
            disconnect();

            throw new CustomException(3, "Connection Error");
        }
    }

    @Override
    public int getPrinterId() throws CustomException {
        int len = 0;
        byte[] reply = new byte[1024];

        // A connection is required; without one the method throws code 3 before taking the lock.
        if (socket == null || !connected) {
            throw new CustomException(3);
        }

        synchronized (commandLock) {
            // The input is cleared inside the lock so that stale bytes are not taken as this
            // query's reply.
            clearInput();

            try {
                // Use prefix command
                write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
                write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_SUB));
                len = read(reply);
            } catch (Exception e) {
                Logger.error("getPrinterId Error " + e.getMessage());
                throw new CustomException(4);
            }

            // Exactly one reply byte is expected. Example: 0x5A returns 90. A lone 0xFF instead
            // triggers the wide query, which re-enters commandLock on the same thread; Java
            // monitors allow this. Any other length gives -1.
            if (reply != null && len == 1) {
                int id = ByteUtils.toUnsigned(reply[0]);

                if (id != 0xFF) {
                    return id;
                } else {
                    // Call the getPrinterIdWide method
                    return getPrinterIdWide();
                }
            }
        }

        return -1;
    }

    /**
     * Retrieves the ID of the connected printer (wide value)
     *
     * @return the ID of the connected printer
     * @throws CustomException
     */
    private int getPrinterIdWide() throws CustomException {
        int len = 0;
        byte[] reply = new byte[1024];

        if (socket == null || !connected) {
            throw new CustomException(3);
        }

        synchronized (commandLock) {
            clearInput();

            try {
                write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_WIDE));
                len = read(reply);
            } catch (Exception e) {
                Logger.error("getPrinterIdFF Error " + e.getMessage());
                throw new CustomException(4);
            }

            if (reply != null && len == 2) {
                // The two reply bytes are combined high byte first. Example: {0x01, 0x2C} gives
                // 0x012C = 300. Any length other than 2 gives -1.
                return (ByteUtils.toUnsigned(reply[1]) | (ByteUtils.toUnsigned(reply[0]) << 8));
            }
        }

        return -1;
    }

    @Override
    public int getPrinterIdExtended() throws CustomException {
        int len = 0;
        byte[] reply = new byte[1024];

        if (socket == null || !connected) {
            throw new CustomException(3);
        }

        synchronized (commandLock) {
            clearInput();

            try {
                write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_PREFIX));
                write(ByteUtils.toBytes(PrinterCommands.PRINTER_ID_EXTENDED_SUB));
                len = read(reply);
            } catch (Exception e) {
                Logger.error("getPrinterId5 Error " + e.getMessage());
                throw new CustomException(4);
            }

            // Accepts a one-byte reply or a two-byte reply. One byte is returned as-is, so 0xFF
            // gives 255 with no wide fallback. Two bytes are combined high byte first, as in
            // getPrinterIdWide().
            if (reply != null) {
                if (len == 1) {
                    return ByteUtils.toUnsigned(reply[0]);
                } else {
                    if (len == 2) {
                        return (ByteUtils.toUnsigned(reply[1]) | (ByteUtils.toUnsigned(reply[0]) << 8));
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Keeps trying to open the socket through the service-record lookup until one connect()
     * succeeds or cancel() sets cancelled.
     */
    private class ServiceRecordConnector extends Thread {
        boolean cancelled = false;

        public ServiceRecordConnector() {
            Logger.info("Bluetooth BTConnectSocketToServiceRecord... ");
            // The flag is cleared on construction and again in run(), so the wait loop in
            // connect() cannot see a stale true.
            BluetoothPrinter.this.connected = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {

            BluetoothPrinter.this.connected = false;

            try {
                // Discovery is started once before the loop, then cancelled before each connect
                // attempt below.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            } catch (Exception e) {
            }

            while (!cancelled) {
                // The socket is reset on every pass, so a failed attempt leaves it null.
                BluetoothPrinter.this.socket = null;

                try {
                    Logger.info("Bluetooth createInsecureRfcommSocketToServiceRecord... ");
                    BluetoothPrinter.this.socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);

                    Logger.info("Bluetooth Connecting " + BluetoothPrinter.this.socket);
                } catch (Exception e) {
                    Logger.info("Bluetooth Connect (1) Error "
                        + e.getMessage());
                } catch (NoSuchMethodError e) {
                    Logger.info("Bluetooth Connect (2) Error "
                        + e.getMessage());
                }

                // When socket creation fails, the thread waits 200 ms and tries again.
                if (BluetoothPrinter.this.socket == null) {
                    Logger.info("Bluetooth Socket Null");

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    continue;
                }

                try {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                } catch (Exception e) {
                }

                boolean isError = false;

                try {
                    BluetoothPrinter.this.socket.connect();

                    Logger.info("Bluetooth Connect");
                    // connected is set only after connect() returns, and not once cancelled. The
                    // wait loop in connect() reads this flag.
                    connected = !cancelled;

                    break;
                } catch (IOException e) {
                    isError = true;

                    Logger.info("Try fallback Connection...");
                    try {
                        // The fallback closes the first socket, opens channel 1 through the
                        // reflective createRfcommSocket, and waits 500 ms before connecting.
                        Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        try {
                            socket.close();
                        } catch (Exception x) {
                        }
                        socket = (BluetoothSocket) m.invoke(device, 1);
                        Thread.sleep(500);
                        socket.connect();

                        Logger.info("Bluetooth Connect(2)");

                        connected = !cancelled;

                        break;
                    } catch (Exception e1) {
                        Logger.error("Fallback failed. Cancelling " + e1.getMessage());

                        try {
                            // closeStreams() also closes and nulls the socket, and may wait for
                            // its 2-second gap after the last write.
                            closeStreams();
                            try {
                                Thread.sleep(200);
                            } catch (Exception x) {
                            }
                        } catch (Exception e2) {
                        }

                        BluetoothPrinter.this.socket = null;

                        try {
                            Thread.sleep(50);
                        } catch (Exception x) {
                        }
                    }
                } catch (Exception e) {
                    isError = true;

                    Logger.error("Bluetooth Connect (4) Error "
                        + e.getMessage());
                } catch (NoSuchMethodError e) {
                    isError = true;

                    Logger.error("Bluetooth Connect (5) Error "
                        + e.getMessage());
                }

                // Only failed passes reach this line, because every success leaves the loop with
                // break.
                BluetoothPrinter.this.socket = null;

                // After an error the thread waits 130 ms before the next pass.
                if (isError) {
                    try {
                        Thread.sleep(130);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Follows the same retry shape as ServiceRecordConnector. It differs in creating the socket on
     * channel 1 by reflection, cancelling discovery only while discovery is running, and using
     * shorter waits.
     */
    private class StandardConnector extends Thread {
        boolean cancelled = false;

        public StandardConnector() {
            Logger.info("Bluetooth BTConnectStandard... ");
            BluetoothPrinter.this.connected = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {

            BluetoothPrinter.this.connected = false;

            while (!cancelled) {
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    try {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    } catch (Exception e) {
                    }
                }

                BluetoothPrinter.this.socket = null;

                try {
                    Logger.info("Bluetooth createInsecureRfcommSocket... ");

                    // The method is found by reflection and made accessible before it is invoked
                    // on channel 1.
                    Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    m.setAccessible(true);
                    BluetoothPrinter.this.socket = (BluetoothSocket) m.invoke(device, 1);

                    Logger.info("Bluetooth Connecting " + BluetoothPrinter.this.socket);
                } catch (Exception e) {
                    Logger.info("Bluetooth Connect (1) Error "
                        + e.getMessage());
                } catch (NoSuchMethodError e) {
                    Logger.info("Bluetooth Connect (2) Error "
                        + e.getMessage());
                }

                // When socket creation fails, the thread waits only 10 ms and tries again.
                if (BluetoothPrinter.this.socket == null) {
                    Logger.info("Bluetooth Socket Null");

                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }

                    continue;
                }

                boolean isError = false;

                try {
                    BluetoothPrinter.this.socket.connect();

                    Logger.info("Bluetooth Connect");

                    connected = !cancelled;

                    break;
                } catch (IOException e) {
                    // Try fallback
                    isError = true;
                    Logger.info("Try fallback Connection...");
                    try {
                        Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        m.setAccessible(true);

                        try {
                            socket.close();
                        } catch (Exception x) {
                        }
                        socket = (BluetoothSocket) m.invoke(device, 1);
                        // Here the fallback waits 50 ms between creating the socket and
                        // connecting.
                        Thread.sleep(50);
                        socket.connect();

                        Logger.info("Bluetooth Connect(2)");
                        connected = !cancelled;

                        break;
                    } catch (Exception e1) {
                        Logger.error("Fallback failed. Cancelling " + e1.getMessage());

                        try {
                            closeStreams();
                            try {
                                Thread.sleep(200);
                            } catch (Exception x) {
                            }
                        } catch (Exception e2) {
                        }

                        BluetoothPrinter.this.socket = null;

                        try {
                            Thread.sleep(50);
                        } catch (Exception x) {
                        }
                    }
                } catch (Exception e) {
                    isError = true;

                    Logger.error("Bluetooth Connect (4) Error "
                        + e.getMessage());
                } catch (NoSuchMethodError e) {
                    isError = true;

                    Logger.error("Bluetooth Connect (5) Error "
                        + e.getMessage());
                }

                BluetoothPrinter.this.socket = null;

                // After an error the thread waits 10 ms before the next pass.
                if (isError) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Implements the closing of socket streams
     */
    private void closeStreams() {
        // The output is flushed and closed first, then the input is closed, then the socket. Each
        // step ignores its own errors.
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (Exception x) {
            }

            try {
                outputStream.close();
            } catch (Exception x) {
            }

            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception x) {
            }

            inputStream = null;
        }

        if (socket != null) {
            // Leave at least 2 seconds between the last write and closing the socket
            int remaining = 2000 - (int) (System.currentTimeMillis() - lastWriteTime);

            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (Exception x) {
                }
            }

            try {
                socket.close();
            } catch (Exception x) {
            }

            socket = null;
        }
    }

    /**
     * The timestamp starts at construction, so closing soon after creation can still wait up to 2
     * seconds.
     */
    private long lastWriteTime = System.currentTimeMillis();

    @Override
    public synchronized void write(byte[] bytes) throws CustomException {
        if (socket == null) {
            Logger.error("Connection closed");
            throw new CustomException(4, "Connection closed");
        }

        // Data under 64 bytes goes out in one write and one flush. A missing socket or a write
        // error throws code 4.
        if (bytes.length < 64) {
            try {
                lastActivityTime = System.currentTimeMillis();
                outputStream.write(bytes);
                outputStream.flush();
                lastWriteTime = System.currentTimeMillis();
            } catch (Exception e2) {
                Logger.error("writeDataToDevice Error "
                    + e2.getMessage());
                throw new CustomException(4, "writeDataToDevice Error " + e2.getMessage());
            }
        } else {
            int offset = 0;

            // Write in chunks of 64 bytes
            do {
                int length;

                // Example: 150 bytes go out as chunks of 64, 64 and 22, with one flush after the
                // last. Exactly 64 bytes makes a single chunk. lastActivityTime is refreshed
                // before each chunk, which keeps postponing the keep-alive.
                if (offset + 64 > bytes.length) {
                    length = bytes.length - offset;
                } else {
                    length = 64;
                }

                try {
                    lastActivityTime = System.currentTimeMillis();
                    outputStream.write(bytes, offset, length);
                } catch (Exception e2) {
                    Logger.error("writeDataToDevice Error "
                        + e2.getMessage());
                    throw new CustomException(4, "writeDataToDevice Error " + e2.getMessage());
                }

                offset += length;
            } while (offset < bytes.length);

            try {
                outputStream.flush();
            } catch (Exception e2) {
                Logger.error("writeDataToDevice Error "
                    + e2.getMessage());
                throw new CustomException(4, "writeDataToDevice Error " + e2.getMessage());
            }

            lastWriteTime = System.currentTimeMillis();
        }
    }

    @Override
    public byte[] writeAndRead(byte[] bytes, int readSize) throws CustomException {
        // readSize must be between 1 and 1024; otherwise the method throws code 2 before sending
        // anything.
        if (readSize < 1 || readSize > 1024) {
            throw new CustomException(2, "Invalid readSize. It must be between 1-1024");
        }

        // The input is cleared before writing, so the bytes read next come from this request.
        clearInput();
        write(bytes);

        // Try to read data
        byte[] reply = readBytes(readSize);
        int length = 0;

        if (reply != null) {
            length = reply.length;
        }

        // A null or empty reply from readBytes() is returned as null.
        if (length == 0) {
            return null;
        }

        // Copies the reply into a new array of the same length.
        byte[] result = new byte[length];

        for (int x = 0; x < length; x++) {
            result[x] = reply[x];
        }

        return result;
    }

}
