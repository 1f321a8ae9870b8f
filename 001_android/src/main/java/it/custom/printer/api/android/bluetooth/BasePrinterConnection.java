package it.custom.printer.api.android.bluetooth;

import it.custom.printer.api.android.CustomException;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every printer connection: the received bytes, the background threads' state and the
 * reply reading that the transports share.
 */
public abstract class BasePrinterConnection {
    /** Time a reply may take to start, in ms. */
    private static final long REPLY_TIMEOUT = 2000;
    /** A reply is complete once no byte has come for this long, in ms. */
    private static final long REPLY_QUIET_TIME = 100;

    protected volatile boolean connected = false;
    /** 0 parked, 1 working, 2 ended. */
    protected volatile int state = 0;
    /** The bytes received from the printer; its users lock it. */
    protected final List<Byte> receiveBuffer = new ArrayList<>();
    protected Thread readerThread = null;
    protected Thread keepAliveThread = null;
    /** The loops of the two threads, kept so that a new connection can start them again. */
    protected Runnable reader = null;
    protected Runnable keepAlive = null;
    protected volatile long lastActivityTime = System.currentTimeMillis();
    protected String connectionInfo = null;
    protected long lastWriteTime = System.currentTimeMillis();
    /** Time a BLE write waits for its confirmation, in ms. */
    protected long writeTimeout = 1000;

    public abstract int getType();

    public abstract void disconnect() throws CustomException;

    public abstract int getPrinterId() throws CustomException;

    public abstract int getPrinterIdExtended() throws CustomException;

    public abstract void write(byte[] data) throws CustomException;

    public abstract byte[] writeAndRead(byte[] data, int readSize) throws CustomException;

    public void clearInput() throws CustomException {
        synchronized (receiveBuffer) {
            receiveBuffer.clear();
        }
    }

    /**
     * Starts the reader and keep-alive threads again once a disconnect has ended them. Each loop
     * runs only while its thread is the current one, so an ended thread that has not yet seen
     * state 2 stops too.
     */
    protected void restartThreads() {
        if (readerThread == null) {
            state = 0;
            readerThread = new Thread(reader);
            readerThread.start();
            keepAliveThread = new Thread(keepAlive);
            keepAliveThread.start();
        }
    }

    public void checkConnection() throws CustomException {
        if (!connected) {
            throw new CustomException(3L, "Not connected");
        }
    }

    /**
     * Waits for the printer's reply and moves it into the array.
     *
     * @return the number of bytes moved, 0 when none came
     */
    public int read(byte[] data) throws CustomException {
        byte[] reply = readBytes(data.length);
        if (reply == null) {
            return 0;
        }
        System.arraycopy(reply, 0, data, 0, reply.length);
        return reply.length;
    }

    /**
     * Waits for the printer's reply and takes at most count bytes of it.
     *
     * @return the bytes taken, or null when none came
     */
    public byte[] readBytes(int count) throws CustomException {
        long start = System.currentTimeMillis();
        int size = 0;
        long lastChange = start;
        while (true) {
            int now;
            synchronized (receiveBuffer) {
                now = receiveBuffer.size();
            }
            long time = System.currentTimeMillis();
            if (now != size) {
                size = now;
                lastChange = time;
            }
            if (size == 0 ? time - start >= REPLY_TIMEOUT : time - lastChange >= REPLY_QUIET_TIME) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (receiveBuffer) {
            int length = Math.min(count, receiveBuffer.size());
            if (length == 0) {
                return null;
            }
            byte[] reply = new byte[length];
            for (int i = 0; i < length; i++) {
                reply[i] = receiveBuffer.remove(0);
            }
            return reply;
        }
    }
}
