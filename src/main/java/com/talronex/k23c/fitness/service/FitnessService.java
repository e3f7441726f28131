/*
 * Single service instance that owns the device config and the BLE traffic. Its constructor starts
 * two daemon timers: every 250 ms onTick advances the config and sends status packets, and every
 * second onSecondTick runs a watchdog that marks the device disconnected after 5 seconds without a
 * valid response. Incoming packets are decoded by FrameCodec and folded into the config in
 * handleResponse. Config events are posted to a main-looper Handler and fanned out to
 * ServiceListeners on that thread. start must be called first, since both timer callbacks return
 * while the service is inactive.
 */
package com.talronex.k23c.fitness.service;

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
import com.talronex.k23c.fitness.config.BatteryLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * K23C控制服务。
 */
public class FitnessService implements IFitnessService {
    @Keep
    public static final int ACTION_PULSE = 0;
    @Keep
    public static final int ACTION_PAUSE = 1;
    @Keep
    public static final int BATTERY_FULL = 3;
    @Keep
    public static final int BATTERY_LOW = 2;
    @Keep
    public static final int BATTERY_LOWER = 1;
    @Keep
    public static final int BATTERY_DEPLETED = 0;
    private static final int MSG_ACTIVE = 1;
    private static final int MSG_ACTION = 2;
    private static final int MSG_STATUS = 3;
    private static final int MSG_KEY = 4;
    private static final int MSG_STRENGTH = 5;
    private static final String logDir = "/merida/log/";
    private static final String logTag = "FitnessService";
    /**
     * Created eagerly, so the timers start when the class is first loaded, whether or not start is
     * ever called.
     */
    private static final FitnessService instance = new FitnessService();
    private Application application;
    private boolean active = false;
    /**
     * Counts ticks while active and wraps back to 0 after reaching 10.
     */
    private int tickCounter = 0;
    private DeviceConfig deviceConfig;
    private List<ServiceListener> listeners = new ArrayList<>();
    /**
     * Runs on the main looper, so listener callbacks for action, active, key, strength and status
     * events arrive on the UI thread; unknown message codes are ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVE:
                    MessageData d = (MessageData) msg.obj;
                    notifyDeviceActive(d.active);
                    break;
                case MSG_ACTION:
                    d = (MessageData) msg.obj;
                    notifyDeviceAction(d.action);
                    break;
                case MSG_KEY:
                    d = (MessageData) msg.obj;
                    notifyKeyPressed(d.key, d.value);
                    break;
                case MSG_STRENGTH:
                    notifyStrengthChanged();
                    break;
                case MSG_STATUS:
                    d = (MessageData) msg.obj;
                    notifyDeviceStatus(d.connected, d.batteryLevel);
                    break;
            }
        }
    };
    /**
     * BLE status changes reach listeners directly on the caller's thread, not through the handler;
     * received packets go to onPacket.
     */
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {
        @Override
        public void onBleStatusChanged(String status, boolean active) {
            notifyBleStatus(status, active);
        }

        @Override
        public void onDeviceConnected(BleDevice dev, int sig) {
        }

        @Override
        public void onPacketReceived(byte[] data) {
            onPacket(data);
        }
    };

    private FitnessService() {
        //Tick
        Timer tickTimer = new Timer(true);
        // Both timers run on daemon threads and begin after 1 s; the tick timer repeats every 250
        // ms and the second timer every 1000 ms.
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 1000, 250);

        //Seconds.
        Timer secondTimer = new Timer(true);
        secondTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onSecondTick();
            }
        }, 1000, 1000);
    }

    private void createConfig() {
        // Each start replaces the config, so any earlier mode, strengths and counters are dropped.
        deviceConfig = new DeviceConfig(0);
    }

    /**
     * Appends a timestamped line to one file per day under the external-storage log directory,
     * creating the directory when needed; any failure is printed and swallowed.
     */
    public static void writeLog(String msg) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
            String filename = "k23-" + dateFormat.format(new Date()) + ".log";
            String logDirFullPath = Environment.getExternalStorageDirectory().getPath() + logDir;
            File dirFile = new File(logDirFullPath);
            if (!dirFile.exists() && !dirFile.mkdirs()) {
                return;
            }
            String line = timeFormat.format(new Date()) + "> " + msg + "\r\n";
            try (FileOutputStream fos = new FileOutputStream(logDirFullPath + filename, true)) {
                fos.write(line.getBytes());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Keep
    public static FitnessService getInstance() {
        return instance;
    }

    private void notifyBleStatus(String status, boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onBleStatusChanged(status, active);
            }
        }
    }

    private void notifyDeviceAction(int action) {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onDeviceActionChanged(action);
            }
        }
    }

    private void notifyDeviceActive(boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onDeviceActiveChanged(active);
            }
        }
    }

    private void notifyKeyPressed(int inc, int dec) {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onDeviceKeyPressed(inc, dec);
            }
        }
    }

    private void notifyDeviceStatus(boolean connected, int battery) {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onDeviceStatusChanged(connected, battery);
            }
        }
    }

    private void notifyStrengthChanged() {
        if (listeners.size() > 0) {
            for (ServiceListener l : listeners) {
                l.onDeviceStrengthChanged();
            }
        }
    }

    //处理应答
    private synchronized void handleResponse(StatusPacket p) {
        // Valid packets from another address are dropped. Otherwise the status updates connection,
        // battery sample, name, version and device type in that order, resets the watchdog and
        // stores the checksum flag that the next command echoes. This method is synchronized like
        // onSecondTick, so the watchdog reset and increment cannot interleave.
        if (p.isOk()) {
            //地址验证。
            if (p.getAddress() != (byte) deviceConfig.getProtocol()) {
                Log.e(logTag, "wrong k23 address.");
                return;
            }
            DeviceStatus s = p.getStatus();
            deviceConfig.setConnected(s.isActive());
            deviceConfig.accumulateSample(s.getState());
            deviceConfig.setName(s.getSerialNumber());
            deviceConfig.setVersion(s.getVersion());
            deviceConfig.setIntensity(s.getDeviceType());

            deviceConfig.watchdogCounter = 0;
            deviceConfig.lastAck = p.nibbleChecksum;
        } else {
            //记录错误
            Log.e(logTag, p.getError());
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Timer Handling">

    private synchronized void onSecondTick() {
        // After five seconds without a response the counter resets, partial battery samples are
        // discarded and the device is marked disconnected, which posts a status event.
        if (!isActive()) return;
        if (++deviceConfig.watchdogCounter >= 5) {
            deviceConfig.watchdogCounter = 0;
            deviceConfig.sampleSum = 0;
            deviceConfig.sampleCount = 0;
            deviceConfig.setConnected(false);
        }
    }

    private void onPacket(byte[] packet) {
        // Every received packet is parsed as a status packet before handling.
        StatusPacket p = FrameCodec.parseStatus(packet);
        handleResponse(p);
    }

    private void onTick() {
        // While the config is active, a status packet goes out on each tick, but only if
        // connected. After deactivation pauseCountdown sends one per tick for 10 ticks (2.5 s);
        // after that idleCountdown sends one every 12 ticks, i.e. every 3 s.
        if (!isActive()) {
            tickCounter = 0;
            return;
        }
        tickCounter++;
        deviceConfig.onTick();
        if (deviceConfig.isActive()) {
            if (deviceConfig.isConnected()) sendStatus();
        } else {
            if (deviceConfig.pauseCountdown > 0) {
                sendStatus();
                deviceConfig.pauseCountdown--;
            } else {
                if (++deviceConfig.idleCountdown >= 12) {
                    sendStatus();
                    deviceConfig.idleCountdown = 0;
                }
            }
        }
        if (tickCounter >= 10) {
            tickCounter = 0;
        }
    }

    private void writeBle(byte[] data) {
        BleConnector.getInstance().write(data);
    }

    //发送当前配置状态包。
    void sendStatus() {
        // Addressed with the config's protocol value and built from the whole config.
        ConfigPacket p = new ConfigPacket();
        p.setAddress((byte) deviceConfig.getProtocol());
        p.setConfig(deviceConfig);
        writeBle(FrameCodec.encodeConfigPacket(p));
    }

    void sendQuery() {
        // Writes an encoded reset packet that carries no config data.
        writeBle(FrameCodec.encodeResetPacket());
    }

    void sendCommand(int action, byte[] optional) {
        // action becomes the address type and optional the payload (null for a ping); lastAck from
        // the latest response is echoed as the checksum flag.
        AddressPacket p = new AddressPacket();
        p.setAddress((byte) deviceConfig.getProtocol());
        p.nibbleChecksum = deviceConfig.lastAck;
        p.setAddressType(action);
        p.setAddressBytes(optional);
        writeBle(FrameCodec.encodeAddressPacket(p));
    }
    //</editor-fold>

    /**
     * 添加服务监听器。
     *
     * @param l 要添加的监听器。
     */
    @Keep
    public void addServiceListener(ServiceListener l) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * 返回当前设备配置。
     *
     * @return {@link DeviceConfig}的实例。
     */
    @Keep
    public DeviceConfig getK23Config() {
        return deviceConfig;
    }

    @Override
    public void init(@NonNull Application app) {
        // Overwrites all four battery thresholds on every call, but keeps the first Application
        // passed.
        BatteryLevel.LEVEL_0 = 197;
        BatteryLevel.LEVEL_1 = 211;
        BatteryLevel.LEVEL_2 = 217;
        BatteryLevel.LEVEL_3 = 238;
        if (application == null) {
            application = app;
        }
    }

    /**
     * 服务是否已经启动。
     *
     * @return 如果服务已经启动，返回true;否则返回false。注意：服务启动并不意味着蓝牙连接已经成功。
     */
    @Override
    public boolean isActive() {
        return active;
    }

    public void attachBleListener() {
        // Registers the same BLE listener that start registers, without creating a config or
        // activating the service.
        BleConnector.getInstance().setBleListener(bleListener);
    }

    void postAction(int action) {
        // Each post method wraps its values in a new MessageData and queues it for the main-thread
        // handler, so events raised on timer threads reach listeners on the main thread.
        MessageData d = new MessageData();
        d.action = action;
        Message msg = handler.obtainMessage(MSG_ACTION, d);
        handler.sendMessage(msg);
    }

    /**
     * 移除服务监听器。
     *
     * @param l 要移除的监听器。
     */
    @Keep
    public void removeServiceListener(ServiceListener l) {
        listeners.remove(l);
    }

    void postActive(boolean active) {
        MessageData d = new MessageData();
        d.active = active;
        Message msg = handler.obtainMessage(MSG_ACTIVE, d);
        handler.sendMessage(msg);
    }

    /**
     * 启动服务。
     */
    @Override
    public void start() {
        // A second start is ignored. Otherwise the config is created before active is set, so the
        // timers find a config once the service is active.
        if (active) return;
        createConfig();
        BleConnector.getInstance().setBleListener(bleListener);
        active = true;
    }

    /**
     * 停止服务。
     */
    @Override
    public void stop() {
        // active is cleared first, so onTick returns early from then on. Deactivating the config
        // still sends one status packet immediately and posts pause and inactive events.
        if (!active) return;
        active = false;
        deviceConfig.setActive(false);
    }

    /**
     * increaseStrengths posts (key, 0) and decreaseStrengths posts (0, key), so one of the two
     * values is always 0.
     */
    void postKey(int add, int dec) {
        MessageData d = new MessageData();
        d.key = add;
        d.value = dec;
        Message msg = handler.obtainMessage(MSG_KEY, d);
        handler.sendMessage(msg);
    }

    void postStatus(boolean connected, int battery) {
        MessageData d = new MessageData();
        d.connected = connected;
        d.batteryLevel = battery;
        Message msg = handler.obtainMessage(MSG_STATUS, d);
        handler.sendMessage(msg);
    }

    void postStrengthChanged() {
        // Carries no data object.
        Message msg = handler.obtainMessage(MSG_STRENGTH, null);
        handler.sendMessage(msg);
    }

    @Override
    public void cancelScan() {
        // This method and the BLE operations below all delegate to FitnessServiceHelper, passing
        // this service.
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

    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    //<editor-fold defaultstate="collapsed" desc="Internal Type">
    @Keep
    public interface ServiceListener {
        /**
         * Called directly from the BLE listener, not through the main-thread handler.
         */
        void onBleStatusChanged(String status, boolean active);

        /**
         * Receives ACTION_PULSE or ACTION_PAUSE.
         */
        void onDeviceActionChanged(int pauseMode);

        //设备激活或取消激活时调用
        void onDeviceActiveChanged(boolean active);

        //按键信息将通过此监听器发出。
        void onDeviceKeyPressed(int add, int dec);

        //连接状态、电量等级等设备状态变化时调用。
        void onDeviceStatusChanged(boolean connected, int battery);

        /**
         * Posted by decayStrengths after it lowers the strengths.
         */
        void onDeviceStrengthChanged();
    }

    /**
     * One carrier for every message code; each post fills only the fields its code reads.
     */
    private static class MessageData {
        public boolean active;
        public boolean connected;
        public int key;
        public int value;
        int batteryLevel;
        int action;
    }
    //</editor-fold>
}
