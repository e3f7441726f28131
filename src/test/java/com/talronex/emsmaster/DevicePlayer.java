package com.talronex.emsmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.fitness.IBleConnector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the EMS device in tests through Robolectric's Bluetooth shadows: it advertises, offers one GATT service with a
 * NOTIFY and a WRITE characteristic, sends frames as notifications and collects what the app writes, whole frames
 * joined from their 20-byte chunks.
 */
public final class DevicePlayer {
    public static final String MAC = "11:22:33:44:55:66";

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final List<byte[]> chunks = new ArrayList<>();
    private BluetoothGatt gatt;

    public DevicePlayer(String name) {
        Application app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // BleConnector initialises the library once per process; point it at this test's adapter.
        BleManager.getInstance().init(app);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        service.addCharacteristic(writer);
    }

    /** Makes the device visible to the next scan. */
    public DevicePlayer advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    /** Connects through BleConnector as the scan screen does and answers the GATT steps. */
    public DevicePlayer connect() {
        BleConnector.getInstance().connect(new BleDevice(device), new IBleConnector.ConnectCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onConnected(BleDevice d) {
            }

            @Override
            public void onFailed(BleDevice d) {
            }
        });
        idle();
        return accept();
    }

    /** Answers a connect that the app started: offers the service and reports the link up. */
    public DevicePlayer accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                chunks.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
        shadow.notifyConnection(MAC);
        idle();
        return this;
    }

    /** Sends bytes as one notification. */
    public void send(byte[] bytes) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier, bytes);
        idle();
    }

    /** Sends a frame written as hex ("00 FB 02 …"), split into notifications of at most 20 bytes. */
    public void sendFrame(String hex) {
        byte[] frame = hex(hex);
        for (int i = 0; i < frame.length; i += 20) {
            send(java.util.Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    /** The whole frames the app wrote since the last call, each joined from its chunks; a frame's first part waits. */
    public List<String> written() {
        List<String> frames = new ArrayList<>();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int used = 0;
        for (int i = 0; i < chunks.size(); i++) {
            frame.write(chunks.get(i), 0, chunks.get(i).length);
            if (chunks.get(i).length < 20) {
                frames.add(hex(frame.toByteArray()));
                frame.reset();
                used = i + 1;
            }
        }
        chunks.subList(0, used).clear();
        return frames;
    }

    /** Lets the real-time timers run for {@code millis}, the device reporting {@code status} every 500 ms if given; returns the frames written. */
    public List<String> play(long millis, String status) throws InterruptedException {
        List<String> frames = new ArrayList<>();
        for (long t = 0; t < millis; t += 100) {
            if (status != null && t % 500 == 0) {
                sendFrame(status);
            }
            Thread.sleep(100);
            idle();
            frames.addAll(written());
        }
        return frames;
    }

    public void disconnect() {
        BleConnector.getInstance().disconnect();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Answers a product screen's lock dialog as the special account does: taps the device id, Lock (answering yes),
     * then sends the locked status and tries each key with Unlock. Returns the data frames (byte 5 = 03) written.
     */
    public List<String> lockThenUnlock(View deviceId, String lockedStatus, String... keys) throws InterruptedException {
        written();
        deviceId.performClick();
        clickAnsweringYes(ShadowDialog.getLatestDialog().findViewById(R.id.btnLock));
        sendFrame(lockedStatus);
        for (String key : keys) {
            deviceId.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edtKey)).setText(key);
            clickAnsweringYes(dialog.findViewById(R.id.btnUnlock));
        }
        List<String> data = new ArrayList<>();
        for (String frame : written()) {
            if (frame.startsWith("03", 15)) {
                data.add(frame);
            }
        }
        return data;
    }

    /**
     * Clicks a button that asks through MessageUtils' question dialog and answers it with its positive button. The
     * dialog waits in a nested Looper.loop() that it leaves by an exception; on Robolectric's paused main looper that
     * exception counts as a crash and the loop never returns, so the click runs on a thread with its own looper (where
     * the loop returns as on a device), with the answer posted to that looper before the dialog opens.
     */
    public static void clickAnsweringYes(View button) throws InterruptedException {
        Thread asker = new Thread(() -> {
            Looper.prepare();
            new Handler(Looper.myLooper()).post(() ->
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            button.performClick();
        });
        asker.start();
        asker.join(5000);
        if (asker.isAlive()) {
            throw new AssertionError("the question dialog was not answered");
        }
        idle();
    }

    public static byte[] hex(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }
}
