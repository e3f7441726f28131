/*
 * Singleton that runs one device config over a BLE link. start creates the config and registers
 * the BLE listener, and each incoming packet is parsed into a status response that updates the
 * config. Two daemon timers drive it: onTick every 250 ms advances the config and sends config
 * packets, and checkTimeout every second counts missing responses. Config changes reach listeners
 * through a main-looper Handler, so callbacks run on the main thread whichever thread posted them.
 * Scanning and connection calls are delegated to FitnessServiceHelper.
 */
package com.talronex.k22.fitness.service;

import androidx.annotation.NonNull;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import com.clj.fastble.data.BleDevice;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.fitness.FitnessServiceHelper;
import com.talronex.common.fitness.IBleConnector;
import com.talronex.common.fitness.IFitnessService;
import com.talronex.k22.fitness.config.BatteryLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FitnessService implements IFitnessService {

    @Keep
    public interface ServiceListener {
        void onBleStatusChanged(String status, boolean connected);
        void onDeviceStatusChanged(boolean connected, int batteryLevel);
        void onDeviceActionChanged(int action);
        void onDeviceActiveChanged(boolean active);
        void onDeviceKeyPressed(int strengthAdd, int strengthSub);
    }

    /**
     * Ordered battery levels that DeviceConfig.accumulateSample picks from the averaged readings.
     */
    @Keep public static final int BATTERY_DEPLETED = 0;
    @Keep public static final int BATTERY_LOWER = 1;
    @Keep public static final int BATTERY_LOW = 2;
    @Keep public static final int BATTERY_FULL = 3;

    /**
     * Handler message codes; each selects which MessagePayload fields are read.
     */
    private static final int MSG_ACTIVE = 1;
    private static final int MSG_ACTION = 2;
    private static final int MSG_STATUS = 3;
    private static final int MSG_KEY = 4;

    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Action {}

    /**
     * Values posted through sendActionMessage.
     */
    @Keep public static final int ACTION_PULSE = 0;
    @Keep public static final int ACTION_PAUSE = 1;

    /**
     * Set by start and cleared by stop; both timer callbacks do nothing while it is false.
     */
    private boolean running = false;
    private Application application;
    private DeviceConfig deviceConfig;
    private List<ServiceListener> listeners = new ArrayList<>();

    /**
     * Counts ticks while running and wraps to 0 at 10.
     */
    private int tickCount = 0;

    private static final String logTag = "FitnessService";

    /**
     * Bound to the main looper, so the dispatch methods and listener callbacks run on the main
     * thread even when posted from timer threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTION: {
                    MessagePayload payload = (MessagePayload)msg.obj;
                    dispatchAction(payload.action);
                    break;
                }
                case MSG_ACTIVE: {
                    MessagePayload payload = (MessagePayload)msg.obj;
                    dispatchActive(payload.active);
                    break;
                }
                case MSG_STATUS: {
                    MessagePayload payload = (MessagePayload)msg.obj;
                    dispatchStatus(payload.connected, payload.batteryLevel);
                    break;
                }
                case MSG_KEY: {
                    MessagePayload payload = (MessagePayload)msg.obj;
                    dispatchKey(payload.strengthAdd, payload.strengthSub);
                    break;
                }
            }
        }
    };

    private static class MessagePayload {
        boolean connected;
        boolean active;
        int action;
        int strengthAdd;
        int strengthSub;
        int batteryLevel;
    }

    /**
     * Created at class load, which also starts both timers.
     */
    private static final FitnessService ourInstance = new FitnessService();

    private static final String logDir = "/merida/log/";

    @Keep public static FitnessService getInstance() {
        return ourInstance;
    }

    /**
     * Both timers start one second after construction. They run as daemon threads, so they do not
     * keep the process alive, and onTick and checkTimeout run on them rather than on the main
     * thread.
     */
    private FitnessService() {
        Timer tickTimer = new Timer(true);
        tickTimer.schedule(new TimerTask() {
            public void run() {
                onTick();
            }
        }, 1000, 250);

        Timer timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            public void run() {
                checkTimeout();
            }
        }, 1000, 1000);
    }

    private void resetConfig() {
        this.deviceConfig = new DeviceConfig(0);
    }

    /**
     * Appends a line such as "14:03:05> text\r\n" to a file named from the current day in a log
     * directory under external storage. If the directory is missing and cannot be created, it
     * returns silently. Errors are printed, not thrown.
     */
    public static void writeLog(String content) {
        try {
            DateFormat dayDf   = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            DateFormat timeDf   = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
            String filename = "k22-" + dayDf.format(new Date()) + ".log" ;

            String path     = Environment.getExternalStorageDirectory().getPath() + logDir;
            File directory  = new File(path);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    return;
                }
            }
            String timestamp = timeDf.format(new Date());
            content = timestamp + "> " + content + "\r\n";
            try (FileOutputStream fos = new FileOutputStream(path + filename, true)) {
                fos.write(content.getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each dispatch method calls every registered listener in order of registration.
     */
    private void dispatchBleStatus(String mac, boolean connected) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onBleStatusChanged(mac, connected);
            }
        }
    }

    private void dispatchAction(int action) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActionChanged(action);
            }
        }
    }

    private void dispatchActive(boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActiveChanged(active);
            }
        }
    }

    private void dispatchKey(int strengthAdd, int strengthSub) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceKeyPressed(strengthAdd, strengthSub);
            }
        }
    }

    private void dispatchStatus(boolean connected, int batteryLevel) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStatusChanged(connected, batteryLevel);
            }
        }
    }

    /**
     * Synchronized with checkTimeout, so the timeout counter is not reset and incremented at the
     * same time. Packets that fail to parse are only logged. Packets from a different protocol
     * value, 4 by default, are dropped before any state changes. Zeroing timeoutCounter is what
     * keeps the device marked as connected.
     */
    private synchronized void handleResponse(StatusPacket response) {
        if (response.isEnabled()) {
            if (response.getProtocol() != (byte) deviceConfig.getProtocol()) {
                Log.e(logTag, "wrong k22 address.");
                return;
            }

            DeviceStatus status = response.getStatus();
            // The connection state is set first, so status messages posted by the later setters
            // carry the new value.
            deviceConfig.setConnected(status.isConnected());
            deviceConfig.accumulateSample(status.getLevel());
            deviceConfig.setDeviceName(status.getSerialNumber());
            deviceConfig.setVersion(status.getFirmwareVersion());
            deviceConfig.setLevel(status.getModel());
            deviceConfig.increaseStrength(status.getStrengthAdd());
            deviceConfig.decreaseStrength(status.getStrengthSub());
            deviceConfig.timeoutCounter = 0;
            deviceConfig.splitChecksum = response.splitChecksum;
        } else {
            Log.e(logTag, response.getErrorMessage());
        }
    }

    /**
     * Runs each second while the service runs. Five checks in a row without a valid response mark
     * the device disconnected, and a partial battery group is discarded so old readings are not
     * averaged with new ones.
     */
    private synchronized void checkTimeout() {
        if (isActive()) {
            if (++deviceConfig.timeoutCounter >= 5) {
                deviceConfig.timeoutCounter = 0;
                deviceConfig.sampleSum = 0;
                deviceConfig.sampleCount = 0;
                deviceConfig.setConnected(false);
            }
        }
    }

    private void onPacket(byte[] input) {
        handleResponse(FrameCodec.parseStatus(input));
    }

    /**
     * While running, advances the config by one tick and then sends the config: every tick while
     * active and connected, four per second. After deactivation it sends once per tick for
     * pendingSends ticks, ten ticks or 2.5 s, then once every 12 ticks, which is 3 s.
     */
    private void onTick() {
        if (!isActive()) {
            tickCount = 0;
            return;
        }

        tickCount++;
        deviceConfig.tick();
        if (deviceConfig.isActive()) {
            if (deviceConfig.isConnected()) sendConfig();
        } else if (deviceConfig.pendingSends > 0) {
            sendConfig();
            deviceConfig.pendingSends--;
        } else if (++deviceConfig.idleCounter >= 12) {
            sendConfig();
            deviceConfig.idleCounter = 0;
        }

        if (tickCount >= 10) {
            tickCount = 0;
        }
    }

    private void sendBytes(byte[] data) {
        BleConnector.getInstance().write(data);
    }

    /**
     * Adding a listener that is already registered does nothing.
     */
    @Keep public void addServiceListener(ServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Keep public DeviceConfig getK22Config() {
        return deviceConfig;
    }

    public void bindBleListener() {
        BleConnector.getInstance().setBleListener(bleListener);
    }

    /**
     * Overwrites the battery thresholds on every call but keeps only the first application passed
     * in.
     */
    @Override
    public void init(@NonNull Application application) {
        BatteryLevel.LEVEL_0 = 197;
        BatteryLevel.LEVEL_1 = 211;
        BatteryLevel.LEVEL_2 = 217;
        BatteryLevel.LEVEL_3 = 238;
        if (this.application == null) {
            this.application = application;
        }
    }

    @Override
    public boolean isActive() {
        return running;
    }

    /**
     * The message methods wrap their values in a MessagePayload and hand it to the main-thread
     * handler.
     */
    void sendActionMessage(int action) {
        MessagePayload payload = new MessagePayload();
        payload.action = action;
        Message msg = handler.obtainMessage(MSG_ACTION, payload);
        handler.sendMessage(msg);
    }

    void sendActiveMessage(boolean active) {
        MessagePayload payload = new MessagePayload();
        payload.active = active;
        Message msg = handler.obtainMessage(MSG_ACTIVE, payload);
        handler.sendMessage(msg);
    }

    void sendKeyMessage(int incKey, int decKey) {
        MessagePayload payload = new MessagePayload();
        payload.strengthAdd = incKey;
        payload.strengthSub = decKey;
        Message msg = this.handler.obtainMessage(MSG_KEY, payload);
        this.handler.sendMessage(msg);
    }

    @Keep public void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    void sendStatusMessage(boolean connected, int batteryLevel) {
        MessagePayload payload = new MessagePayload();
        payload.connected = connected;
        payload.batteryLevel = batteryLevel;
        Message msg = this.handler.obtainMessage(MSG_STATUS, payload);
        this.handler.sendMessage(msg);
    }

    /**
     * Calling it while running does nothing. Each start builds a new DeviceConfig, dropping
     * earlier mode and strengths. running is set last, after the config exists, so the timers
     * never find it missing.
     */
    @Override
    public void start() {
        if (running) return;
        resetConfig();
        BleConnector.getInstance().setBleListener(bleListener);
        running = true;
    }

    /**
     * running is cleared before deactivating, so onTick stops at once and only the immediate send
     * from setActive(false) goes out.
     */
    @Override
    public void stop() {
        if (!running) return;
        running = false;
        deviceConfig.setActive(false);
    }

    /**
     * Builds a new packet from the current config on every call.
     */
    void sendConfig() {
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) deviceConfig.getProtocol());
        packet.setDeviceConfig(deviceConfig);
        sendBytes(FrameCodec.encodeConfigPacket(packet));
    }

    void sendQuery() {
        sendBytes(FrameCodec.buildInitPacket());
    }

    /**
     * requestStatus uses mode 1 with no payload and sendCustomData uses mode 2.
     */
    void sendCommand(int mode, byte[] command) {
        DataPacket packet = new DataPacket();
        packet.setProtocol((byte) deviceConfig.getProtocol());
        // Echoes the checksum form of the device's last status frame.
        packet.splitChecksum = deviceConfig.splitChecksum;
        packet.setMode(mode);
        packet.setPayload(command);
        sendBytes(FrameCodec.encodeDataPacket(packet));
    }

    // BLE Connect & Disconnect
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {

        @Override
        public void onDeviceConnected(BleDevice bleDevice, int status) {
        }

        @Override
        public void onBleStatusChanged(String mac, boolean connected) {
            dispatchBleStatus(mac, connected);
        }

        // Every received packet is treated as a status response.
        @Override
        public void onPacketReceived(byte[] input) {
            onPacket(input);
        }
    };

    @Override
    public void cancelScan() {
        FitnessServiceHelper.cancelScan(this);
    }

    @Override
    public void connect(BleDevice bleDevice, IBleConnector.ConnectCallback callback) {
        FitnessServiceHelper.connect(this, bleDevice, callback);
    }

    @Override
    public void disconnect() {
        FitnessServiceHelper.disconnect(this);
    }

    @Override
    public void disconnect(BleDevice bleDevice) {
        FitnessServiceHelper.disconnect(this, bleDevice);
    }

    @Override
    public String getBleMAC() {
        return FitnessServiceHelper.getBleMac(this);
    }

    @Override
    public String getBleName() {
        return FitnessServiceHelper.getBleName(this);
    }

    @Override
    public boolean isConnected() {
        return FitnessServiceHelper.isConnected(this);
    }

    @Override
    public boolean isConnected(BleDevice bleDevice) {
        return FitnessServiceHelper.isConnected(this, bleDevice);
    }

    @Override
    public void scan(IBleConnector.ScanCallback callback) {
        FitnessServiceHelper.scan(this, callback);
    }
}
