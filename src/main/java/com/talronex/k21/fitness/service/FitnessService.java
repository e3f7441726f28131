/*
 * Runs one device session for the whole process: raw BLE frames arrive through bleListener, status
 * frames update the shared DeviceConfig, and two daemon timers drive periodic config writes and a
 * silence watchdog. start must run first, because it creates the DeviceConfig that the timers read
 * once they see isActive true. stop clears only the active flags and keeps that config. Device
 * changes queued by the post methods reach ServiceListener objects on the main thread through a
 * Handler, while BLE status is forwarded straight from the connector callback. Scanning and
 * connection calls are handed to FitnessServiceHelper.
 */
package com.talronex.k21.fitness.service;

import androidx.annotation.NonNull;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.talronex.common.fitness.BleConnector;
import com.talronex.common.fitness.IFitnessService;
import com.talronex.common.fitness.FitnessServiceHelper;
import com.talronex.common.fitness.IBleConnector;
import com.talronex.k21.fitness.config.BatteryLevel;

import ble.callback.BleWriteCallback;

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

/**
 * fitness service entrance.
 */
public class FitnessService implements IFitnessService {
    private static final String TAG = "FitnessService";

    /**
     * Appended to the external storage root; writeLog creates the directory on first use.
     */
    private static final String LOG_DIR = "/merida/log/";
    @Keep
    public static int GEAR_DEFAULT = 80;
    @Keep
    public static final int GEAR_NONE = 0x80000000;
    @Keep
    public static final int ACTION_PULSE = 0x00;
    @Keep
    public static final int ACTION_PAUSE = 0x01;
    @Keep
    public static final int BATTERY_DEPLETED = 0x00;
    @Keep
    public static final int BATTERY_LOWER = 0x01;
    @Keep
    public static final int BATTERY_LOW = 0x02;
    @Keep
    public static final int BATTERY_FULL = 0x03;
    @Keep
    public static final int GEAR_30 = 30;
    @Keep
    public static final int GEAR_80 = 80;
    @Keep
    public static final int GEAR_100 = 100;
    /**
     * Handler message codes; each one tells handleMessage which MessagePayload field to read and
     * which notify method to call.
     */
    private static final int MSG_ACTIVE = 0x01;
    private static final int MSG_ACTION = 0x02;
    private static final int MSG_STATUS = 0x03;
    private static final int MSG_GEAR = 0x05;

    /**
     * Built eagerly when the class loads, so the constructor's timers start on first use of the
     * class and run for the life of the process.
     */
    private static final FitnessService INSTANCE = new FitnessService();

    /**
     * Action.
     */
    @IntDef({
            ACTION_PAUSE, ACTION_PULSE
    })
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    /**
     * Gear
     */
    @IntDef({
            GEAR_30, GEAR_80, GEAR_100
    })
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gear {
    }

    /**
     * Appends one line of the form "HH:mm:ss> content" ending in CRLF to a file named k21- plus
     * the yyyyMMdd date plus .log, so each day gets its own file. Any exception is printed and
     * swallowed, so logging never fails the caller.
     */
    public static void writeLog(String content) {
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            DateFormat timeDf = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
            String fn = "k21-" + df.format(new Date()) + ".log";
            String path = Environment.getExternalStorageDirectory().getPath() + LOG_DIR;
            File dirs = new File(path);
            // exists() is checked first so mkdirs runs only when needed; if the directory cannot
            // be made, the line is dropped without an error.
            if (dirs.exists() || dirs.mkdirs()) {
                String out = timeDf.format(new Date()) + "> " + content + "\r\n";
                // Opened in append mode, so each call adds to the day's file; try-with-resources
                // closes the stream even when the write throws.
                try (FileOutputStream fos = new FileOutputStream(path + fn, true)) {
                    fos.write(out.getBytes());
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Service listener.
     */
    @Keep
    public interface ServiceListener {
        /**
         * When device action changed.
         *
         * @param action action
         */
        void onDeviceActionChanged(@Action int action);

        /**
         * When device active status changed.
         *
         * @param active active
         */
        void onDeviceActiveChanged(boolean active);

        /**
         * When device gear changed.
         *
         * @param gear gear
         */
        void onDeviceGearChanged(@Gear int gear);

        /**
         * When device status changed.
         *
         * @param online       online
         * @param batteryLevel battery level
         */
        void onDeviceStatusChanged(boolean online, int batteryLevel);

        /**
         * When ble status changed.
         *
         * @param bleName ble name
         * @param online ble is online
         */
        void onBleStatusChanged(String bleName, boolean online);
    }

    private Application application;
    private boolean active;
    /**
     * Delivery follows registration order; addServiceListener refuses duplicates.
     */
    private List<ServiceListener> listeners;
    /**
     * Counts 100 ms poll ticks from 1 to 10 and then wraps, giving a one-second cycle; reset to 0
     * whenever the service is inactive.
     */
    private int tickCount = 0;
    private int counter = 0;
    /**
     * Null until the first start, replaced by a fresh DeviceConfig on each start, and kept after
     * stop.
     */
    private DeviceConfig config;

    private FitnessService() {
        this.active = false;
        this.listeners = new ArrayList<>();
        // Both timers are daemon threads. The poll timer fires every 100 ms and the second timer
        // every 1000 ms, each after a one-second delay.
        Timer pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onPollTick();
            }
        }, 1000, 100);
        Timer secondTimer = new Timer(true);
        secondTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onSecondTick();
            }
        }, 1000, 1000);
    }

    private void resetConfig() {
        config = new DeviceConfig(0);
    }

    @Keep
    public static FitnessService getInstance() {
        return INSTANCE;
    }

    /**
     * Bound to the main looper, so messages posted from timer or BLE threads reach listeners on
     * the main thread, in posting order.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVE:
                    MessagePayload activePayload = (MessagePayload) msg.obj;
                    notifyActiveChanged(activePayload.active);
                    break;
                case MSG_ACTION:
                    MessagePayload actionPayload = (MessagePayload) msg.obj;
                    notifyActionChanged(actionPayload.action);
                    break;
                case MSG_STATUS:
                    MessagePayload statusPayload = (MessagePayload) msg.obj;
                    notifyStatusChanged(statusPayload.statusFlag, statusPayload.statusValue);
                    break;
                case MSG_GEAR:
                    MessagePayload gearPayload = (MessagePayload) msg.obj;
                    notifyGearChanged(gearPayload.gear);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * BLE status goes straight to listeners on the callback's own thread, without the handler; raw
     * frames go to handlePacket.
     */
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {
        @Override
        public void onBleStatusChanged(String bleName, boolean online) {
            notifyBleStatusChanged(bleName, online);
        }

        @Override
        public void onPacketReceived(byte[] packet) {
            handlePacket(packet);
        }

        @Override
        public void onDeviceConnected(BleDevice device, int status) {

        }
    };

    private BleWriteCallback connectCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int code, int count, byte[] data) {
        }

        @Override
        public void onWriteFailure(BleException exception) {
        }
    };

    @Override
    public void init(@NonNull Application app) {
        // The shared BatteryLevel thresholds are overwritten on every call, before the application
        // check.
        BatteryLevel.LEVEL_0 = 197;
        BatteryLevel.LEVEL_1 = 211;
        BatteryLevel.LEVEL_2 = 217;
        BatteryLevel.LEVEL_3 = 238;
        // Only the first Application passed in is kept; later calls leave it as it is.
        if (application == null) {
            application = app;
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Each post method wraps its value in a new MessagePayload and queues it on handler, then
     * returns at once; listeners run later on the main thread.
     */
    void postAction(@Action int action) {
        MessagePayload payload = new MessagePayload();
        payload.action = action;
        Message msg = handler.obtainMessage(MSG_ACTION, payload);
        handler.sendMessage(msg);
    }

    void postActive(boolean active) {
        MessagePayload payload = new MessagePayload();
        payload.active = active;
        Message msg = handler.obtainMessage(MSG_ACTIVE, payload);
        handler.sendMessage(msg);
    }

    void postStatus(boolean online, int batteryLevel) {
        MessagePayload payload = new MessagePayload();
        payload.statusFlag = online;
        payload.statusValue = batteryLevel;
        Message msg = handler.obtainMessage(MSG_STATUS, payload);
        handler.sendMessage(msg);
    }

    void postGear(@Gear int gear) {
        MessagePayload payload = new MessagePayload();
        payload.gear = gear;
        Message msg = handler.obtainMessage(MSG_GEAR, payload);
        handler.sendMessage(msg);
    }

    @Keep
    public void addServiceListener(ServiceListener listener) {
        // contains uses equals, so a listener equal to one already present is not added a second
        // time.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Keep
    public void removeServiceListener(ServiceListener listener) {
        this.listeners.remove(listener);
    }

    @Keep
    public DeviceConfig getK21Config() {
        return config;
    }

    /**
     * Does the same registration as start, without resetting config or setting active.
     */
    public void registerBleListener() {
        BleConnector.getInstance().setBleListener(bleListener);
    }

    /**
     * Each notify method calls every registered listener in registration order; the size check
     * only skips the loop when the list is empty.
     */
    private void notifyActionChanged(int action) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActionChanged(action);
            }
        }
    }

    private void notifyActiveChanged(boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActiveChanged(active);
            }
        }
    }

    private void notifyGearChanged(int gear) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceGearChanged(gear);
            }
        }
    }

    private void notifyStatusChanged(boolean online, int batteryLevel) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStatusChanged(online, batteryLevel);
            }
        }
    }

    private void notifyBleStatusChanged(String bleName, boolean online) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onBleStatusChanged(bleName, online);
            }
        }
    }

    /**
     * Synchronized with onSecondTick on this instance, so a status frame and the watchdog never
     * interleave their updates to silentSeconds, the power counters and the connected flag.
     */
    private synchronized void handleStatusPacket(StatusPacket packet) {
        if (packet.isValid()) {
            // 检查通信协议
            final int code = packet.getProtocol() & 0xFF;
            // The protocol byte sets the gear: 0x20 gives GEAR_80 and 0x2D gives GEAR_100. Any
            // other value logs an error and returns with config untouched.
            final int gear;
            switch (code) {
                case PacketCodec.ADDRESS_32:
                    gear = GEAR_80;
                    break;
                case PacketCodec.ADDRESS_45:
                    gear = GEAR_100;
                    break;
                default:
                    Log.e(TAG, "wrong k21 address.");
                    return;
            }

            StatusInfo s = packet.getStatus();
            config.setProtocol(code);
            config.setConnected(s.isPowerOn());
            // onSecondTick zeroes powerSum and sampleCount on timeout, which restarts whatever
            // accumulatePower builds up from these readings.
            config.accumulatePower(s.getPower());
            config.setVersion(s.getFirmwareVersion());
            config.initLimit(s.getPulse(), s.getSpeed(), s.getDistance(), s.getCount(), s.getGear());
            config.setGear(gear);
            // Clearing the silence counter keeps the watchdog from marking the device
            // disconnected, as long as a valid status frame arrives at least every five seconds.
            config.silentSeconds = 0;
            // sendConfig copies this flag through ConfigPacket.setConfig, so outgoing config
            // frames use the same checksum form as the last status frame.
            config.extended = packet.extended;
        } else {
            Log.e(TAG, packet.getMessage());
        }
    }

    /**
     * 连续5秒未收到状态则认为设备已断开
     */
    private synchronized void onSecondTick() {
        // Counts only while active. At the fifth silent second it clears the counter and the power
        // accumulators and marks config disconnected, which makes onPollTick stop sending while
        // config is active.
        if (isActive()) {
            config.silentSeconds++;
            if (config.silentSeconds >= 5) {
                config.silentSeconds = 0;
                config.powerSum = 0;
                config.sampleCount = 0;
                config.setConnected(false);
            }
        }
    }

    /**
     * Byte 5 is the frame type. Only type 1, a status frame, is handled; other types and frames
     * shorter than six bytes are ignored.
     */
    private void handlePacket(byte[] data) {
        if (data == null || data.length < 6) {
            return;
        }
        switch (data[5]) {
            case 1:
                handleStatusPacket(PacketCodec.parseStatus(data));
                break;
        }
    }

    /**
     * Runs on the poll timer thread. tickCount runs from 1 to 10, so the even ticks 2, 4, 6, 8 and
     * 10 give five send slots per second. In a slot, an active config sends only while connected.
     * An inactive config sends once per slot while cooldown lasts, and after that once every 15
     * slots, that is every three seconds.
     */
    private void onPollTick() {
        if (!isActive()) {
            tickCount = 0;
            return;
        }
        tickCount++;
        // config.tick runs on every 100 ms tick, whether or not the tick is a send slot.
        config.tick();
        if (tickCount % 2 == 0) {
            if (config.isActive()) {
                if (config.isConnected()) {
                    sendConfig();
                }
            } else {
                // For example, a cooldown of 3 sends three more frames over the next 600 ms before
                // falling back to the slow rate.
                if (config.cooldown > 0) {
                    sendConfig();
                    config.cooldown--;
                } else {
                    config.pendingStep++;
                    if (config.pendingStep >= 15) {
                        sendConfig();
                        config.pendingStep = 0;
                    }
                }
            }
        }
        // The wrap happens after the send check, so tick 10 is still a send slot and the next tick
        // is 1.
        if (tickCount >= 10) {
            tickCount = 0;
        }
    }

    private void sendBytes(byte[] data) {
        BleConnector.getInstance().write(data);
    }

    /**
     * A second call while active is ignored. config is replaced before active becomes true, so the
     * timers, which test isActive first, always find the new DeviceConfig.
     */
    @Override
    public void start() {
        if (active) return;
        resetConfig();
        BleConnector.getInstance().setBleListener(bleListener);
        active = true;
    }

    @Override
    public void stop() {
        // config is kept, so getK21Config still returns the last state; while inactive, onPollTick
        // only resets tickCount and sends nothing.
        if (!active) return;
        active = false;
        config.setActive(false);
    }

    /**
     * Builds a 24-byte config frame from the current config, or 25 bytes when config.extended
     * selects the split checksum, and writes it through the connector.
     */
    void sendConfig() {
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) config.getProtocol());
        packet.setConfig(config);
        byte[] data = PacketCodec.encodeConfig(packet);
        sendBytes(data);
    }

    /**
     * Writes a frame with the config layout in which both channel masks, all strengths and the
     * mode bytes are zero and the switch byte is 0xEC.
     */
    void sendQuery() {
        byte[] data = PacketCodec.encodeQuery(config.getProtocol());
        sendBytes(data);
    }

    /**
     * getLimitSurplus(1) goes out as a two-byte value and getLimitSurplus(2) as one byte, both
     * stamped with today's date. extended is not set on this packet, so the frame has 16 bytes and
     * a one-byte checksum.
     */
    void sendTimeSync() {
        TimeSyncPacket packet = new TimeSyncPacket();
        packet.setProtocol((byte) config.getProtocol());
        packet.setLimits(config.getLimitSurplus(1), config.getLimitSurplus(2));
        byte[] data = PacketCodec.encodeTimeSync(packet);
        sendBytes(data);
    }

    /**
     * One holder for every message kind; only the field that matches msg.what is filled, and the
     * others keep their defaults.
     */
    private static class MessagePayload {
        boolean active;
        boolean statusFlag;
        int statusValue;
        int action;
        int gear;
    }

    /**
     * This method and the scan, connect and disconnect methods below pass this service to
     * FitnessServiceHelper, which does the work.
     */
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
