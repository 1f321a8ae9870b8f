/*
 * Stand-in for the printer device (not part of the library): answers the ID queries from the IDs
 * it was given and keeps every other byte it receives, in order, as what was printed. It is reached
 * through Robolectric's Bluetooth shadows (classic socket, GATT, LE scanner) or through a stream
 * pair such as the printer end of a pty.
 */
package it.custom.printer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class PrinterStandIn {
    public static final UUID SERVICE = UUID.fromString("43555354-5352-5643-3031-435553544F4D");
    static final UUID WRITE = UUID.fromString("43555354-4348-4152-3131-435553544F4D");
    static final UUID NOTIFY = UUID.fromString("43555354-4348-4152-3132-435553544F4D");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final byte[][] QUERIES = {{0x1D, 0x49, 0x01}, {0x1D, 0x49, (byte) 0xFF}, {0x1D, 0x49, 0x05}};

    private final int id;
    private final int extendedId;
    private final ByteArrayOutputStream kept = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private Consumer<byte[]> replies;
    private InputStream served;

    public PrinterStandIn(int id, int extendedId) {
        this.id = id;
        this.extendedId = extendedId;
    }

    /** Every byte received that was not an ID query, in order. */
    public synchronized byte[] received() {
        byte[] start = kept.toByteArray();
        byte[] rest = pending.toByteArray();
        byte[] all = Arrays.copyOf(start, start.length + rest.length);
        System.arraycopy(rest, 0, all, start.length, rest.length);
        return all;
    }

    synchronized void take(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pending.write(data[i]);
            byte[] now = pending.toByteArray();
            while (now.length > 0 && !startsQuery(now)) {
                kept.write(now[0]);
                now = Arrays.copyOfRange(now, 1, now.length);
            }
            pending.reset();
            pending.write(now, 0, now.length);
            if (now.length == 3) {
                pending.reset();
                replies.accept(answer(now[2]));
            }
        }
    }

    private static boolean startsQuery(byte[] bytes) {
        for (byte[] query : QUERIES) {
            if (bytes.length <= query.length && Arrays.equals(bytes, Arrays.copyOf(query, bytes.length))) {
                return true;
            }
        }
        return false;
    }

    private byte[] answer(byte query) {
        if (query == 0x01) {
            return new byte[] {(byte) Math.min(id, 0xFF)};
        }
        int value = query == 0x05 ? extendedId : id;
        if (query == 0x05 && value <= 0xFF) {
            return new byte[] {(byte) value};
        }
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /**
     * Serves a byte stream pair on its own thread, which also writes the replies and so stays
     * alive until the input ends.
     */
    public void serve(InputStream in, OutputStream out) {
        served = in;
        replies = reply -> {
            try {
                out.write(reply);
                out.flush();
            } catch (Exception e) {
                // the caller has gone
            }
        };
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    take(buffer, n);
                }
            } catch (Exception e) {
                // the connection closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The printer goes off: the stream that it serves is closed, and the link with it drops. */
    public void switchOff() throws IOException {
        served.close();
    }

    /**
     * Serves the GATT connections that the device opens, with the given service; replies come as
     * notifications, and only once ENABLE_NOTIFICATION_VALUE has been written into the notify
     * characteristic's 0x2902 descriptor. The GATT callbacks are passed on from the stand-in's own
     * thread, a little after the library's call has returned, as a radio would answer.
     */
    public void serveGatt(BluetoothDevice device, UUID service) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattCallback library = shadow.getGattCallback();
            ExecutorService radio = Executors.newSingleThreadExecutor();
            Consumer<Runnable> later = task -> radio.execute(() -> {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                task.run();
            });
            BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            AtomicBoolean notifying = new AtomicBoolean();
            gattService.addCharacteristic(write);
            gattService.addCharacteristic(notify);
            shadow.addDiscoverableService(gattService);
            shadow.allowCharacteristicNotification(notify);
            replies = reply -> later.accept(() -> {
                if (notifying.get()) {
                    notify.setValue(reply);
                    library.onCharacteristicChanged(gatt, notify);
                }
            });
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    library.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    later.accept(() -> library.onServicesDiscovered(g, status));
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    later.accept(() -> library.onMtuChanged(g, mtu, status));
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    byte[] value = ch.getValue();
                    take(value, value.length);
                    later.accept(() -> library.onCharacteristicWrite(g, ch, status));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    notifying.set(CONFIG.equals(d.getUuid()) && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue()));
                    later.accept(() -> library.onDescriptorWrite(g, d, status));
                }
            });
            later.accept(() -> shadow.notifyConnection(device.getAddress()));
        });
    }

    /**
     * The printers' radios: once a scan has started, hands it one result for each device, with a
     * scan record that carries the device's name and the company id.
     */
    public static void advertise(int company, BluetoothDevice... devices) {
        Thread thread = new Thread(() -> {
            ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            long end = System.currentTimeMillis() + 5000;
            while (scanner.getScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                for (BluetoothDevice device : devices) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record(device.getName(), company), -50, System.nanoTime()));
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static ScanRecord record(String name, int company) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
        if (name != null) {
            bytes.write(name.length() + 1);
            bytes.write(0x09);
            bytes.write(name.getBytes(), 0, name.length());
        }
        bytes.write(new byte[] {0x05, (byte) 0xFF, (byte) company, (byte) (company >> 8), 0x01, 0x02}, 0, 6);
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }
}
