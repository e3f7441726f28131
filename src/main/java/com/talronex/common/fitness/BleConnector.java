/*
 * Keeps one BLE link through the fastble BleManager. It finds the device's notify and write
 * characteristics, reassembles notified bytes into frames and reports status frames to one
 * BleListener. A one-second daemon timer posts onTimerTick to the main looper. Each tick drops a
 * link silent for ten ticks and, while enabled with auto-reconnect on, reconnects to the stored
 * MAC, switching to a MAC-filtered scan after two started direct attempts. The flags and counters
 * are plain fields shared by the tick and every library callback. init sets up the library once;
 * configure or setEnabled turns automatic behaviour on.
 */
package com.talronex.common.fitness;

import androidx.annotation.NonNull;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import com.talronex.common.utils.ByteUtils;

import ble.callback.BleScanAdapter;
import ble.callback.BleGattCallback;
import ble.callback.BleNotifyCallback;
import ble.callback.BleScanConnectCallback;
import ble.callback.BleWriteCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that keeps one BLE link, tracks its state in plain fields that the library callbacks
 * and the timer's ticks change on the main thread, and reconnects automatically while enabled.
 */
@SuppressWarnings({"WeakerAccess", "unused", "MismatchedReadAndWriteOfArray", "SpellCheckingInspection", "FieldCanBeLocal"})
public class BleConnector implements IBleConnector {
    // Built when the class loads, so the constructor's timer starts ticking before init or
    // configure; ticks do nothing until enabled is true.
    private static final BleConnector INSTANCE = new BleConnector();
    // Cap on bytes carried over between notifications; a merge that would exceed it drops both the
    // carried bytes and the new packet.
    private static final int BUFFER_SIZE = 512;

    // Both UUIDs are set by setDevice once a notify and a write characteristic are found; write
    // uses them.
    private String serviceUuid;
    private String characteristicUuid;

    // Device adopted by setDevice; the disconnect callbacks compare its key only while connected
    // is true.
    private BleDevice bleDevice;
    private String bleName;
    // Target of automatic reconnects; onTimerTick starts nothing while it is null or empty, and
    // disconnect() clears it.
    private String bleMac;
    private BleListener listener;
    private Application application;

    // Gates all of onTimerTick; it changes only through configure and setEnabled.
    private boolean enabled = false;
    private boolean connected = false;
    private boolean ready = false;
    // Set only on the connect(BleDevice, ConnectCallback) path; isBusy reports it together with
    // busy.
    private boolean connecting = false;
    // True from onStartConnect until a timer- or scan-driven attempt succeeds or fails; while it
    // is set, onTimerTick starts nothing new.
    private boolean busy = false;
    // Cleared by disconnect() and configure(false). Set by configure(true) and whenever
    // updateConnectionState sees the link come up. While false, automatic attempts that still
    // succeed are disconnected at once.
    private boolean autoReconnect = true;
    // True from scan start until a scan callback or cancelScan clears it; it blocks timer
    // reconnects meanwhile.
    private boolean scanning = false;

    // Ticks since the last direct attempt; a direct connect fires when it reaches 2, and a failure
    // or disconnect resets it.
    private int reconnectTicks = 0;
    // Direct attempts started since the last success; at 2 the next idle tick scans for the MAC
    // instead.
    private int connectCount = 0;

    // Ticks of silence since the last status frame while connected.
    private int heartbeatTicks = 0;

    // Forced disconnects for silence since the last status frame; once three have happened,
    // silence no longer drops the link.
    private int retryCount = 0;

    // Holds an unfinished frame's bytes from index 0 until the next notification; bufferLength is
    // their count.
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferLength = 0;

    private static final int MSG_DEVICE_CONNECTED = 0x01;

    // Bound to the main looper, so timer ticks and status-frame reports run on the main thread
    // whichever thread queued them.
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DEVICE_CONNECTED) {
                BleMessage bleMessage = (BleMessage) msg.obj;
                notifyDeviceConnected(bleMessage.device, bleMessage.protocol);
            }
        }
    };


    // Callback for the timer's direct connects made through connectByMac.
    private BleGattCallback gattCallback = new BleGattCallback() {
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException e) {
            // Resetting the tick count makes the next direct attempt wait two more ticks.
            reconnectTicks = 0;
            busy = false;
        }

        @Override
        public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
            busy = false;
            // A success restarts the count, so later drops begin again with direct attempts before
            // any scan.
            connectCount = 0;

            // If auto-reconnect was turned off while the attempt was pending, the new link is
            // dropped instead of adopted.
            if (autoReconnect) {
                BleConnector.this.setDevice(device);
            } else {
                BleConnector.this.disconnect(device);
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            reconnectTicks = 0;
            // Only the loss of the adopted device while marked connected changes state; drops of
            // other devices are ignored.
            if (isConnected() && bleDevice.getKey().equals(device.getKey())) {
                updateConnectionState(false, false);
            }
        }

        @Override
        public void onStartConnect() {
            busy = true;
            // Counts the attempt toward onTimerTick's switch to a scan after two.
            connectCount++;
        }
    };
    // Write results are ignored, so write gives callers no success or failure.
    private BleWriteCallback writeCallback = new BleWriteCallback() {

        @Override
        public void onWriteFailure(BleException exception) {
        }

        @Override
        public void onWriteSuccess(int current, int total, byte[] data) {
        }
    };

    // The daemon Timer thread only posts work. onTimerTick itself runs on the main looper through
    // messageHandler, first after one second and then every second.
    private BleConnector() {
        // Check connection state every second
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTimerTick();
                    }
                });
            }
        }, 1000, 1000);
    }

    // Acts only on frames whose byte 5, the first byte after the length and its complement, is
    // 0x01; findFrameLength guarantees at least 6 bytes. Example: 00 xx 07 01 FE 01 yy has length
    // byte 1 and complement FE, so protocol 7 is reported.
    private void handleFrame(byte[] frame) {
        // Status frames report the device protocol and reset the heartbeat
        if (frame[5] == 0x01) {
            // Masking reads byte 2 unsigned, so 0x90 gives 144 rather than -112.
            int protocol = frame[2] & 0xff;
            // Goes through the handler, so onDeviceConnected runs later on the main thread, once
            // for every status frame rather than only the first.
            postDeviceConnected(bleDevice, protocol);
            // A status frame proves the link alive; frames of other kinds reset neither the
            // heartbeat nor the retries.
            heartbeatTicks = 0;
            retryCount = 0;

            notifyPacketReceived(frame);
        }
    }

    @Keep
    public static BleConnector getInstance() {
        return INSTANCE;
    }

    private void connectByMac(String mac) {
        BleManager.getInstance().connect(mac, gattCallback);
    }

    // Replaces the library's global scan rule with a MAC filter, which scan() later resets. This
    // path counts no attempts, so afterwards the tick resumes direct connects.
    private void startScanAndConnect(String mac) {
        BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
                .setDeviceMac(mac)
                .build();

        BleManager.getInstance().initScanRule(scanRule);

        BleManager.getInstance().scanAndConnect(new BleScanConnectCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanStarted(boolean success) {
                scanning = true;
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException e) {
                busy = false;
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                busy = false;
                if (autoReconnect) {
                    BleConnector.this.setDevice(device);
                } else {
                    BleConnector.this.disconnect(device);
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (isConnected() && bleDevice.getKey().equals(device.getKey())) {
                    updateConnectionState(false, false);
                }
            }

            @Override
            public void onStartConnect() {
                busy = true;
            }

            @Override
            public void onScanDevice(BleDevice bleDevice) {
                // Ends the scanning phase, so onTimerTick may try again once busy is clear too.
                scanning = false;
            }
        });
    }

    // Notifies only when the flag changes, or when isDifferent asks to repeat the current state,
    // for example after a name change. Going up re-enables auto-reconnect; going down clears
    // ready, so write stops sending.
    private void updateConnectionState(boolean connected, boolean isDifferent) {
        if (this.connected != connected) {
            this.connected = connected;
            if (connected) {
                autoReconnect = true;
            } else {
                ready = false;
            }
            notifyStatusChanged(bleName, connected);
        } else if (isDifferent) {
            notifyStatusChanged(bleName, this.connected);
        }
    }

    private void notifyStatusChanged(String name, boolean status) {
        if (listener != null) {
            listener.onBleStatusChanged(name, status);
        }
    }

    private void notifyDeviceConnected(BleDevice device, int protocol) {
        if (listener != null) {
            listener.onDeviceConnected(device, protocol);
        }
    }

    private void notifyPacketReceived(byte[] data) {
        if (listener != null) {
            listener.onPacketReceived(data);
        }
    }

    private void postDeviceConnected(BleDevice device, int protocol) {
        BleMessage msg = new BleMessage();
        msg.device = device;
        msg.protocol = protocol;

        Message message = messageHandler.obtainMessage(MSG_DEVICE_CONNECTED, msg);
        messageHandler.sendMessage(message);
    }

    // Returns the first characteristic having any of the given property bits, or null when none
    // has.
    private BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattCharacteristic> list, int property) {
        for (BluetoothGattCharacteristic chars : list) {
            if ((chars.getProperties() & property) > 0) return chars;
        }
        return null;
    }

    // Reassembles frames across notifications, with carried bytes first. Example: kept bytes 00 xx
    // 07 02 plus packet FD 01 c1 c2 d0 d1 make 10 bytes. These hold one frame of 2 + 6 = 8 bytes,
    // passed on as 9 because more bytes follow. The 2 bytes left are under the 6-byte minimum, so
    // the loop stops, and they are then dropped unless they start with 0x00.
    private void onDataReceived(byte[] data, int dataLength) {
        if (bufferLength != 0) {
            // If the merge would pass BUFFER_SIZE, the carried bytes and this packet are discarded
            // together.
            if (bufferLength + dataLength > BUFFER_SIZE) {
                bufferLength = 0;
                return;
            } else {
                // The new bytes go after the carried ones in buffer, and data then points at
                // buffer with the combined length.
                System.arraycopy(data, 0, buffer, bufferLength, dataLength);
                dataLength += bufferLength;
                data = buffer;
            }
        }

        int offset = 0;
        while (offset < dataLength) {
            int remainLength = dataLength - offset;
            // 0 means the frame at offset is not complete yet, and -2 that fewer than 6 bytes
            // remain; both stop the loop so the tail can be kept. -1 steps over one byte.
            int length = BleProtocol.findFrameLength(data, offset, remainLength);
            if (length > 0) {
                if (remainLength > length) {
                    // When more bytes follow, one extra trailing byte is kept in the copy: it
                    // carries the low nibble of a split checksum, and the parsers find a one-byte
                    // checksum by the length byte. The last frame in the data gets its length.
                    handleFrame(ByteUtils.copyBytes(data, offset, length + 1));
                } else {
                    handleFrame(ByteUtils.copyBytes(data, offset, length));
                }

                // Advancing by length, not length + 1, lets the extra byte given to handleFrame
                // still start the next search.
                offset += length;
            } else if (length == -1) {
                // Floating packet, skip!
                offset++;
            } else {
                break;
            }
        }

        // Skip ahead to the next possible frame start and keep the rest for the next packet
        while (offset < dataLength &&
                !(data[offset] == 0 && (offset + 1 >= dataLength || data[offset + 1] == (byte) 0xfa || data[offset + 1] == (byte) 0xfb || data[offset + 1] == (byte) 0xfc)))
            offset++;

        // The kept tail starts at a 0x00 followed by 0xFA, 0xFB or 0xFC, or at a 0x00 that ends
        // the data; bytes before it are discarded.
        if (offset < dataLength && dataLength - offset <= BUFFER_SIZE) {
            bufferLength = dataLength - offset;
            // arraycopy behaves as if through a temporary copy, so moving the tail to the front is
            // correct even when data is buffer itself.
            System.arraycopy(data, offset, buffer, 0, bufferLength);
        } else {
            bufferLength = 0;
        }
    }

    // Runs on the main thread once per second, posted by the timer.
    private void onTimerTick() {
        if (enabled) {
            // Connected and no packet received for 10 seconds (every second)
            if (connected && retryCount < 3 && ++heartbeatTicks >= 10) {
                heartbeatTicks = 0;
                retryCount++;
                // When the disconnect callback reports this device, connected goes false and the
                // branch below takes over on later ticks.
                BleManager.getInstance().disconnect(bleDevice);
            }

            // Attempts start only when fully idle: not connected, not scanning, no attempt in
            // flight and auto-reconnect on. Bluetooth must also be on and a MAC stored.
            if (!connected && !scanning && !busy && autoReconnect) {
                // Disconnected
                if (BleManager.getInstance().isBlueEnable() && !TextUtils.isEmpty(bleMac)) {
                    // Example: tick 2 starts direct attempt 1. After it fails, two more ticks
                    // start attempt 2. After that fails, the next idle tick scans and resets the
                    // count.
                    if (connectCount >= 2) {
                        startScanAndConnect(bleMac);
                        connectCount = 0;
                    } else if (++reconnectTicks >= 2) {
                        connectByMac(bleMac);
                        reconnectTicks = 0;
                    }
                }
            }
        }
    }

    @Override
    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public boolean isBusy() {
        // Covers both manual connects, through connecting, and automatic ones, through busy; scans
        // are reported by isScanning.
        return this.connecting || busy;
    }

    @Override
    public void write(byte[] bytes) {
        // Bytes are dropped without notice unless connected and setDevice found both
        // characteristics.
        if (connected && ready) {
            BleManager.getInstance().write(bleDevice, serviceUuid, characteristicUuid, bytes, writeCallback);
        }
    }

    @Override
    public void cancelScan() {
        if (scanning) {
            BleManager.getInstance().cancelScan();
            scanning = false;
        }
    }

    @Override
    public void connect(@NonNull final BleDevice bleDevice, @NonNull final ConnectCallback callback) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException e) {
                connecting = false;
                callback.onFailed(bleDevice);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connecting = false;

                BleConnector.this.setDevice(bleDevice);
                callback.onConnected(bleDevice);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (isConnected() && BleConnector.this.bleDevice.getKey().equals(device.getKey())) {
                    updateConnectionState(false, false);
                }
            }

            @Override
            public void onStartConnect() {
                // 连接设备的操作
                connecting = true;
                callback.onStart();
            }
        });
    }

    @Override
    public void setDevice(BleDevice device) {
        this.bleDevice = device;

        if (device != null) {
            boolean changed = false;
            // With no name stored yet, equals(null) is false, so the first named device sets
            // changed and forces a status report even if connected was already true.
            if (!TextUtils.isEmpty(device.getName()) && !this.bleDevice.getName().equals(bleName)) {
                bleName = this.bleDevice.getName();
                changed = true;
            }

            // Pick up new MAC address
            bleMac = this.bleDevice.getMac();

            // Runs before the characteristic search, so listeners hear of the link before ready is
            // set.
            updateConnectionState(true, changed);

            BluetoothGattCharacteristic cmdNotifier = null;
            BluetoothGattCharacteristic cmdWriter = null;
            BluetoothGattService cmdService = null;
            List<BluetoothGattService> list = BleManager.getInstance().getBluetoothGattServices(bleDevice);
            // Only the first service with a notify characteristic is searched for a write one; if
            // that service has none, ready stays false and write sends nothing.
            for (BluetoothGattService serv : list) {
                List<BluetoothGattCharacteristic> charsList = serv.getCharacteristics();
                cmdNotifier = findCharacteristic(charsList, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

                // The first service with a notify characteristic is used
                if (cmdNotifier != null) {
                    cmdWriter = findCharacteristic(charsList, BluetoothGattCharacteristic.PROPERTY_WRITE);
                    cmdService = serv;
                    break;
                }
            }

            if (cmdNotifier != null && cmdWriter != null) {
                ready = true;
                // Start listening
                serviceUuid = cmdService.getUuid().toString();
                characteristicUuid = cmdWriter.getUuid().toString();
                // Every notification on the found characteristic goes through onDataReceived.
                BleManager.getInstance().notify(bleDevice, serviceUuid, cmdNotifier.getUuid().toString(), new BleNotifyCallback() {
                    @Override
                    public void onNotifyData(byte[] data) {
                        onDataReceived(data, data.length);
                    }

                    @Override
                    public void onNotifyFailure(BleException e) {
                    }

                    @Override
                    public void onNotifyStart() {
                    }
                });
            }
        }
    }

    @Override
    public void disconnect() {
        // User-level disconnect: auto-reconnect turns off and the name and MAC are cleared, so the
        // timer will not restore the link until a later connection or configure supplies them.
        String name = this.bleName;
        autoReconnect = false;
        this.bleName = null;
        bleMac = null;

        if (isConnected()) {
            BleManager.getInstance().disconnect(bleDevice);
        } else {
            // When the link is already down, the status is re-sent with a null name if a name was
            // held, so listeners see it cleared.
            updateConnectionState(connected, !TextUtils.isEmpty(name));
        }
    }

    @Override
    public String getBleMAC() {
        return this.bleMac;
    }

    @Override
    public String getBleName() {
        return bleName;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public boolean isConnected(BleDevice device) {
        // Asks the library, whereas isConnected() returns the tracked flag.
        return BleManager.getInstance().isConnected(device);
    }

    @Override
    public void disconnect(BleDevice device) {
        BleManager.getInstance().disconnect(device);
    }

    public void setEnabled(boolean enable) {
        // Passing null name and MAC leaves the stored ones untouched.
        configure(enable, null, null);
    }

    public void configure(boolean enable, String bleName, String bleMac) {
        // Auto-reconnect follows enable only when enable changes, so configure(true) while already
        // enabled after disconnect() leaves it off.
        if (this.enabled != enable) {
            this.enabled = enable;
            if (enable) {
                autoReconnect = true;
            } else {
                autoReconnect = false;
            }
        }

        // Name and MAC are taken only when no name is held; the MAC is stored with it, even if
        // null.
        if (this.bleName == null && bleName != null) {
            this.bleName = bleName;
            this.bleMac = bleMac;
        }
    }

    @Override
    public void scan(@NonNull final ScanCallback callback) {
        // Any current link is dropped before an open scan starts.
        BleManager.getInstance().disconnectAllDevice();
        // A rule left by a MAC- or name-filtered scan is replaced by an empty one, so all devices
        // are found.
        if (BleManager.getInstance().getScanRuleConfig().getDeviceMac() != null || BleManager.getInstance().getScanRuleConfig().getDeviceNames() != null) {
            BleManager.getInstance().initScanRule(new BleScanRuleConfig());
        }
        BleManager.getInstance().scan(new BleScanAdapter() {
            @Override
            public void onScanning(BleDevice bleDevice) {
                // Unnamed devices are left out of both onFound and onFinished.
                if (bleDevice != null) {
                    if (!TextUtils.isEmpty(bleDevice.getName())) {
                        callback.onFound(bleDevice);
                    }
                }
            }

            @Override
            public void onScanStarted(boolean success) {
                scanning = true;
                callback.onStart();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> results) {
                scanning = false;
                List<BleDevice> list = new ArrayList<>();
                if (results != null && results.size() > 0) {
                    for (BleDevice device : results) {
                        if (!TextUtils.isEmpty(device.getName())) {
                            list.add(device);
                        }
                    }
                }
                callback.onFinished(list);
            }
        });
    }

    @Keep
    public void scanAndConnect(String mac, String[] names, @NonNull final AutoConnectCallback callback) {
        // Filters by MAC and by the given names. On success the device is adopted whatever
        // auto-reconnect is, unlike the timer's own scan.
        BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder()
                .setDeviceMac(mac)
                .setDeviceName(true, names)
                .build();

        BleManager.getInstance().initScanRule(scanRule);
        BleManager.getInstance().scanAndConnect(new BleScanConnectCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {
            }

            @Override
            public void onScanStarted(boolean success) {
                scanning = true;
                callback.onScanStarted();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException e) {
                callback.onFailed(bleDevice);
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                BleConnector.this.setDevice(device);
                callback.onConnected(device);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (isConnected() && bleDevice.getKey().equals(device.getKey())) {
                    updateConnectionState(false, false);
                }
            }

            @Override
            public void onStartConnect() {
                callback.onConnecting();
            }

            @Override
            public void onScanDevice(BleDevice bleDevice) {
                scanning = false;
                callback.onDisconnected();// scan finished
            }
        });
    }

    @Keep
    public void setBleListener(BleListener l) {
        // One listener only: a new one replaces the old, and null silences all reports.
        listener = l;
    }

    /**
     * Initialises the BLE library; only the first call has an effect.
     *
     * @param app the application
     */
    public void init(@NonNull Application app) {
        initWithNames(app, null, null);
    }

    /**
     * Initialises the BLE library once and stores the given device name and MAC.
     */
    @SuppressWarnings("WeakerAccess")
    public void initWithNames(@NonNull Application app, String bleName, String bleMac) {
        // The application field guards the setup, so the name and MAC are also stored only on the
        // first call.
        if (this.application == null) {
            this.application = app;
            BleManager.getInstance().init(app);
            // The library's own reconnect count is 0, leaving reconnection to onTimerTick.
            // Connects time out after 4000 ms and other operations after 2000 ms, and writes are
            // split into 20-byte pieces.
            BleManager.getInstance().enableLog(false)
                    .setReConnectCount(0, 1000)
                    .setSplitWriteNum(20)
                    .setConnectOverTime(4000)
                    .setOperateTimeout(2000);
            this.bleName = bleName;
            this.bleMac = bleMac;
        }
    }

    // Carries the device and protocol through Message.obj to messageHandler.
    private static class BleMessage {
        BleDevice device;
        int protocol;
    }

    @Keep
    public interface BleListener {
        void onBleStatusChanged(String name, boolean status);

        void onDeviceConnected(BleDevice device, int protocol);

        void onPacketReceived(byte[] data);
    }
}
