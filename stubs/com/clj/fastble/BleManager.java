/*
 * Imitates FastBle's BleManager singleton on top of android.bluetooth. Scans feed a Scan, connect
 * builds a Link that enters links only once services are discovered, and notify and write wait in
 * that Link's queue, one at a time.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ble.callback.BleGattCallback;
import ble.callback.BleNotifyCallback;
import ble.callback.BleScanAdapter;
import ble.callback.BleScanCallback;
import ble.callback.BleScanConnectCallback;
import ble.callback.BleWriteCallback;

/**
 * A small stand-in for the FastBle library, which can't be had, written from its callers. It drives
 * android.bluetooth itself: an LE scan, connectGatt, discoverServices, notifications through the
 * 0x2902 descriptor, and writes split into chunks. Every Bluetooth call and every callback runs on
 * the main looper: a call from another thread is posted there, and GATT and scan events are
 * re-posted there. The queries answer at once from thread-safe state.
 */
@SuppressWarnings("deprecation") // the pre-API-33 forms of the GATT value calls work on every API level
public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    /**
     * Every scan here lasts this fixed 10 s; in FastBle the scan time-out is part of the scan
     * rule, set with setScanTimeOut.
     */
    private static final long SCAN_TIME = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // BleException codes
    private static final int ERROR_TIMEOUT = 100;
    private static final int ERROR_GATT = 101;
    private static final int ERROR_OTHER = 102;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // The connected devices by MAC
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private volatile Context context;
    private volatile BluetoothAdapter adapter;
    private volatile BleScanRuleConfig scanRule = new BleScanRuleConfig();
    private volatile int splitWriteNum = 20;
    private volatile long connectOverTime = 10000;
    private volatile boolean log;
    private volatile int reConnectCount;
    private volatile long reConnectInterval;
    private volatile int operateTimeout;
    // The running scan; main looper only
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    // Stored as the library does; this stand-in neither logs, retries a connect of its own (the
    // caller sets 0 retries), nor times out single operations.
    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return scanRule;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter a = adapter;
        return a != null && a.isEnabled();
    }

    public void scan(BleScanAdapter callback) {
        Scan s = new Scan(callback, null);
        onMain(s::start);
    }

    public void scanAndConnect(BleScanConnectCallback callback) {
        Scan s = new Scan(null, callback);
        onMain(s::start);
    }

    public void cancelScan() {
        onMain(() -> {
            if (scan != null) scan.finish(null);
        });
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        onMain(() -> {
            if (isBlueEnable() && bleDevice != null && bleDevice.getDevice() != null) {
                new Link(bleDevice, callback).connect();
            } else {
                callback.onConnectFail(bleDevice, new BleException(ERROR_OTHER, "Bluetooth off or no device"));
            }
        });
    }

    public void connect(String mac, BleGattCallback callback) {
        onMain(() -> connect(isBlueEnable() && BluetoothAdapter.checkBluetoothAddress(mac)
                ? new BleDevice(adapter.getRemoteDevice(mac)) : null, callback));
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Link link = link(bleDevice);
        return link == null ? new ArrayList<>() : link.gatt.getServices();
    }

    public void notify(BleDevice bleDevice, String service, String characteristic, BleNotifyCallback callback) {
        onMain(() -> {
            Link link = link(bleDevice);
            if (link != null) {
                link.enqueue(link.new Notify(service, characteristic, callback));
            } else {
                callback.onNotifyFailure(new BleException(ERROR_OTHER, "Not connected"));
            }
        });
    }

    public void write(BleDevice bleDevice, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        onMain(() -> {
            Link link = link(bleDevice);
            if (link != null) {
                link.enqueue(link.new Write(service, characteristic, data, callback));
            } else {
                callback.onWriteFailure(new BleException(ERROR_OTHER, "Not connected"));
            }
        });
    }

    public boolean isConnected(BleDevice bleDevice) {
        return link(bleDevice) != null;
    }

    public void disconnect(BleDevice bleDevice) {
        onMain(() -> {
            Link link = link(bleDevice);
            if (link != null) link.disconnect();
        });
    }

    public void disconnectAllDevice() {
        onMain(() -> {
            for (Link link : links.values()) link.disconnect();
        });
    }

    private Link link(BleDevice bleDevice) {
        String mac = bleDevice == null ? null : bleDevice.getMac();
        return mac == null ? null : links.get(mac);
    }

    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            handler.post(work);
        }
    }

    /**
     * One LE scan under the rule set when it was asked for. It ends after SCAN_TIME, at cancelScan(),
     * or, for scanAndConnect, at the first device that passes the rule.
     */
    private class Scan extends ScanCallback implements Runnable {

        private final BleScanAdapter listCallback;
        private final BleScanConnectCallback connectCallback;
        private final BleScanCallback callback;
        private final BleScanRuleConfig rule = scanRule;
        private final Map<String, BleDevice> found = new LinkedHashMap<>();
        private BluetoothLeScanner scanner;

        Scan(BleScanAdapter listCallback, BleScanConnectCallback connectCallback) {
            this.listCallback = listCallback;
            this.connectCallback = connectCallback;
            callback = listCallback != null ? listCallback : connectCallback;
        }

        void start() {
            if (scan != null) scan.finish(null);
            scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
            if (scanner == null) {
                callback.onScanStarted(false);
                report(null);
                return;
            }
            scan = this;
            scanner.startScan(this);
            handler.postDelayed(this, SCAN_TIME);
            callback.onScanStarted(true);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            handler.post(() -> onFound(device));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> finish(null));
        }

        // The time-out
        @Override
        public void run() {
            finish(null);
        }

        private void onFound(BluetoothDevice device) {
            if (scan != this || found.containsKey(device.getAddress())) return;
            BleDevice bleDevice = new BleDevice(device);
            if (!rule.matches(bleDevice)) return;
            found.put(device.getAddress(), bleDevice);
            if (listCallback != null) {
                // Here onLeScan fires only once per address, like onScanning; FastBle's onLeScan
                // also fires again for repeated results from the same device.
                listCallback.onLeScan(bleDevice);
                listCallback.onScanning(bleDevice);
            } else {
                connectCallback.onScanning(bleDevice);
                finish(bleDevice);
            }
        }

        void finish(BleDevice match) {
            if (scan != this) return;
            scan = null;
            handler.removeCallbacks(this);
            if (isBlueEnable()) scanner.stopScan(this);
            report(match);
        }

        private void report(BleDevice match) {
            if (listCallback != null) {
                listCallback.onScanFinished(new ArrayList<>(found.values()));
            } else {
                connectCallback.onScanDevice(match);
                if (match != null) connect(match, connectCallback);
            }
        }
    }

    /**
     * One GATT connection. Its notify and write operations run one at a time from a queue, so the
     * chunks of two writes never interleave. GATT events are re-posted to the main looper and
     * ignored once the link is closed.
     */
    private class Link extends BluetoothGattCallback {

        private final BleDevice device;
        private final BleGattCallback callback;
        private final Runnable timeout = () -> fail(new BleException(ERROR_TIMEOUT, "Connect time-out"));
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        private final Queue<Op> queue = new ArrayDeque<>();
        // The operation waiting for its GATT write event
        private Op current;
        private BluetoothGatt gatt;
        private boolean connected;
        private boolean active;
        private boolean closed;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            callback.onStartConnect();
            handler.postDelayed(timeout, connectOverTime);
            BluetoothDevice d = device.getDevice();
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? d.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                    : d.connectGatt(context, false, this);
            if (gatt == null) fail(new BleException(ERROR_OTHER, "connectGatt failed"));
        }

        void disconnect() {
            active = true;
            gatt.disconnect();
        }

        void enqueue(Op op) {
            queue.add(op);
            if (current == null) next();
        }

        // An operation that fails at its start has reported it; the next one starts then.
        private void next() {
            current = queue.poll();
            if (current != null && !current.start()) next();
        }

        private void fail(BleException e) {
            if (closed) return;
            closed = true;
            handler.removeCallbacks(timeout);
            if (gatt != null) gatt.close();
            callback.onConnectFail(device, e);
        }

        private void drop(int status) {
            closed = true;
            links.remove(device.getMac(), this);
            gatt.close();
            BleException e = new BleException(ERROR_OTHER, "Disconnected");
            if (current != null) current.fail(e);
            for (Op op : queue) op.fail(e);
            queue.clear();
            current = null;
            callback.onDisConnected(active, device, gatt, status);
        }

        private void post(Runnable event) {
            handler.post(() -> {
                if (!closed) event.run();
            });
        }

        private BluetoothGattCharacteristic find(String service, String characteristic) {
            BluetoothGattService s = gatt.getService(UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
                    if (!gatt.discoverServices()) fail(new BleException(ERROR_GATT, "discoverServices failed"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) drop(status);
                    else fail(new BleException(ERROR_GATT, "Connect failed, status " + status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(ERROR_GATT, "Service discovery failed, status " + status));
                    return;
                }
                connected = true;
                handler.removeCallbacks(timeout);
                links.put(device.getMac(), this);
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        // From API 33 the framework calls only this form, and as it does not call super, the older
        // form below is not called for the same notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onChanged(c.getUuid(), value);
        }

        // Before API 33. The value is taken now, before the next notification replaces it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onChanged(c.getUuid(), c.getValue());
        }

        private void onChanged(UUID characteristic, byte[] value) {
            post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(characteristic);
                if (cb != null) cb.onNotifyData(value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(() -> {
                if (current != null) current.written(status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> {
                if (current != null) current.written(status);
            });
        }

        private abstract class Op {
            // Starts the operation: true while it waits for its write event, false if it failed.
            abstract boolean start();

            // Its write event (a chunk or the descriptor) with the GATT status.
            abstract void written(int status);

            abstract void fail(BleException e);
        }

        private class Notify extends Op {

            private final String service;
            private final String characteristic;
            private final BleNotifyCallback callback;
            private UUID uuid;

            Notify(String service, String characteristic, BleNotifyCallback callback) {
                this.service = service;
                this.characteristic = characteristic;
                this.callback = callback;
            }

            @Override
            boolean start() {
                BluetoothGattCharacteristic c = find(service, characteristic);
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CONFIG);
                if (d != null && gatt.setCharacteristicNotification(c, true)
                        && d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(d)) {
                    uuid = c.getUuid();
                    return true;
                }
                fail(new BleException(ERROR_GATT, "Notify could not start"));
                return false;
            }

            @Override
            void written(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallbacks.put(uuid, callback);
                    callback.onNotifyStart();
                } else {
                    fail(new BleException(ERROR_GATT, "Descriptor write failed, status " + status));
                }
                next();
            }

            @Override
            void fail(BleException e) {
                callback.onNotifyFailure(e);
            }
        }

        private class Write extends Op {

            private final String service;
            private final String characteristic;
            private final byte[] data;
            private final BleWriteCallback callback;
            private final int size = splitWriteNum;
            private final int total;
            private BluetoothGattCharacteristic target;
            private byte[] chunk;
            private int sent;

            Write(String service, String characteristic, byte[] data, BleWriteCallback callback) {
                this.service = service;
                this.characteristic = characteristic;
                this.data = data;
                this.callback = callback;
                total = Math.max(1, (data.length + size - 1) / size);
            }

            @Override
            boolean start() {
                target = find(service, characteristic);
                if (target != null) return send();
                fail(new BleException(ERROR_OTHER, "Characteristic not found"));
                return false;
            }

            private boolean send() {
                int from = sent * size;
                chunk = Arrays.copyOfRange(data, from, Math.min(data.length, from + size));
                if (target.setValue(chunk) && gatt.writeCharacteristic(target)) return true;
                fail(new BleException(ERROR_GATT, "Write failed"));
                return false;
            }

            @Override
            void written(int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(new BleException(ERROR_GATT, "Write failed, status " + status));
                    next();
                    return;
                }
                sent++;
                callback.onWriteSuccess(sent, total, chunk);
                if (sent == total || !send()) next();
            }

            @Override
            void fail(BleException e) {
                callback.onWriteFailure(e);
            }
        }
    }

}
