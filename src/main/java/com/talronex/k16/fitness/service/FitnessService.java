/*
 * Singleton that keeps one DeviceConfig in step with a BLE device through the shared BleConnector.
 * Incoming bytes reach bleListener, PacketCodec.decodeStatus decodes them, and applyStatus copies
 * them into the config and resets its staleness counter. Two daemon timers drive everything else:
 * a 100 ms poll that ticks the config and resends it every 500 ms, and a 1 s tick that marks the
 * device disconnected after 5 silent seconds and inactive after 60. start() creates the config
 * these paths use, and the ticks do nothing until it has run. Action, active, status and gear
 * events reach listeners through a main-thread handler.
 */
package com.talronex.k16.fitness.service;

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
import com.talronex.k16.fitness.config.BatteryLevel;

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

public class FitnessService implements IFitnessService{

    private static final String TAG = "FitnessService";
    /**
     * Created eagerly when the class loads, so the constructor's timers begin running then, before
     * init or start is called.
     */
    private static final FitnessService INSTANCE = new FitnessService();

    private Application application;
    /**
     * Set by start and cleared by stop; isActive reports it, and both timer callbacks check it
     * before touching config.
     */
    private boolean started = false;

    /**
     * Null until the first start(); each later start after a stop replaces it with a fresh
     * DeviceConfig(0).
     */
    private DeviceConfig config;
    /**
     * Counts 100 ms poll ticks from 1 up to 10; every fifth tick is a sync.
     */
    private int tickCount = 0;

    @Keep
    public static final int ACTION_PULSE = 0;
    @Keep
    public static final int ACTION_PAUSE = 1;

    /**
     * Marker for the ACTION_ values; it has no members and SOURCE retention, so it is not kept in
     * class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Action {
    }

    /**
     * Equals Integer.MIN_VALUE.
     */
    @Keep
    public static final int GEAR_NONE = -2_147_483_648;
    @Keep
    public static final int GEAR_30 = 30;
    @Keep
    public static final int GEAR_80 = 80;
    @Keep
    public static final int GEAR_100 = 100;
    /**
     * Not final, so other code can change the default gear at runtime.
     */
    @Keep
    public static int GEAR_DEFAULT = GEAR_80;

    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Gear {
    }

    @Keep
    public static final int BATTERY_DEPLETED = 0;
    @Keep
    public static final int BATTERY_LOWER = 1;
    @Keep
    public static final int BATTERY_LOW = 2;
    @Keep
    public static final int BATTERY_FULL = 3;

    /**
     * Kept free of duplicates by addServiceListener; each dispatch method walks it in registration
     * order.
     */
    private List<ServiceListener> listeners = new ArrayList<>();

    private static final int MSG_ACTIVE = 1;
    private static final int MSG_ACTION = 2;
    private static final int MSG_STATUS = 3;
    private static final int MSG_GEAR = 5;
    /**
     * Runs on the main looper, so every post method delivers its listener callback on the main
     * thread, in the order sent; a what value with no matching case is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVE:{
                    MessageArgs arg = (MessageArgs) msg.obj;
                    dispatchActiveChanged(arg.address, arg.active);
                    break;
                }
                case MSG_ACTION:{
                    MessageArgs arg = (MessageArgs) msg.obj;
                    dispatchActionChanged(arg.address, arg.action);
                    break;
                }
                case MSG_STATUS:{
                    MessageArgs arg = (MessageArgs) msg.obj;
                    dispatchStatusChanged(arg.address,arg.worn, arg.battery);
                    break;
                }
                case MSG_GEAR:{
                    MessageArgs arg = (MessageArgs) msg.obj;
                    dispatchGearChanged(arg.address, arg.gear);
                    break;
                }
            }
        }
    };

    /**
     * Registered with the shared connector by start or attachBleListener; device-connected events
     * are ignored here.
     */
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {
        @Override
        public void onPacketReceived(byte[] buffer) {
            // Decodes and applies the packet on the connector's calling thread, not through the
            // handler.
            handlePacket(buffer);
        }

        @Override
        public void onDeviceConnected(BleDevice device, int status) {
        }

        @Override
        public void onBleStatusChanged(String mac, boolean connected) {
            dispatchBleStatus(mac, connected);
        }


    };

    private static final int BUFFER_SIZE = 1024 * 2;


    private FitnessService() {
        // Daemon timer, so it does not keep the process alive; after 1 s it calls onPollTick every
        // 100 ms, and no code cancels it.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onPollTick();
            }
        }, 1000, 100);

        // A second daemon timer with its own thread for the 1 s staleness check; onSecondTick and
        // applyStatus are both synchronized on the service, so they never interleave.
        Timer secondTick = new Timer(true);
        secondTick.schedule(new TimerTask() {
            @Override
            public void run() {
                onSecondTick();
            }
        }, 1000, 1000);
    }

    /**
     * Appends one line to a daily file named send- or recv- plus the yyyyMMdd date; any exception
     * is printed and swallowed.
     */
    private void writeLog(String buffer, boolean send) {
        try {

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            final SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
            String date = sdf.format(new Date());
            String fileName = send ? "send-" + date + ".log" : "recv-" + date + ".log";
            String path = Environment.getExternalStorageDirectory().getPath() + "/merida/log/k13/";

            File folder = new File(path);
            // If the folder is missing and cannot be created, the line is dropped without an
            // error.
            if (!folder.exists() && !folder.mkdirs()) {
                return;
            }

            // Each entry is prefixed with an HH:mm:ss time and ends in CRLF; the stream opens in
            // append mode so earlier lines are kept.
            buffer = tdf.format(new Date()) + "> " + buffer + "\r\n";
            try (FileOutputStream fos = new FileOutputStream(path + fileName, true)) {
                fos.write(buffer.getBytes());
                fos.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Keep
    public static FitnessService getInstance() {
        return INSTANCE;
    }

    /**
     * Called straight from the BLE callback rather than through the handler, so listeners get this
     * event on the connector's thread.
     */
    private void dispatchBleStatus(String address, boolean connected) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onBleStatusChanged(address, connected);
            }
        }

    }

    private void dispatchActionChanged(int address, int action) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActionChanged(address, action);
            }
        }
    }

    private void dispatchActiveChanged(int address, boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActiveChanged(address, active);
            }
        }
    }

    private void dispatchGearChanged(int address, int gear) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceGearChanged(address, gear);
            }
        }
    }

    private void dispatchStatusChanged(int address, boolean worn, int battery) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStatusChanged(address, worn, battery);
            }
        }
    }

    /**
     * 将设备状态包写入配置。
     */
    private synchronized void applyStatus(StatusPacket packet) {
        // An invalid packet only logs its error and leaves config untouched.
        if (packet.isValid()) {

            // Masked to 0..255 so the 0xA1–0xA3 address bytes compare equal to the int constants;
            // a small protocol number and its matching address give the same gear, e.g. 2 or 0xA2
            // both give GEAR_80.
            int protocol = packet.getProtocol() & 0xFF;
            int protocolGear;
            switch (protocol) {
                case PacketCodec.PROTOCOL_30:
                case PacketCodec.ADDR_GEAR_30:
                    protocolGear = GEAR_30;
                    break;
                case PacketCodec.PROTOCOL_80:
                case PacketCodec.ADDR_GEAR_80:
                    protocolGear = GEAR_80;
                    break;
                case PacketCodec.PROTOCOL_100:
                case PacketCodec.ADDR_GEAR_100:
                    protocolGear = GEAR_100;
                    break;
                default:
                    // An unknown protocol byte returns before any config field changes.
                    Log.e(TAG, "wrong k13 address.");
                    return;
            }

            DeviceStatus device = packet.getStatus();

            config.setProtocol(protocol);
            config.setConnected(device.isPowerOn());
            config.onBatteryReading(device.getMode());
            config.setVersion(device.getVersion());
            config.updateLimitDate(device.getGearSetting(), device.getStrengthA(), device.getStrengthB(), device.getTime(), device.getBatteryLevel());
            config.setGear(protocolGear);
            // Resetting the silence count here stops onSecondTick from marking the device
            // disconnected while status frames keep arriving.
            config.secondsSinceStatus = 0;
            // Later outgoing packets pick this flag up through ConfigPacket.setConfig, so they use
            // the checksum form the device last sent.
            config.hexChecksum = packet.hexChecksum;
            // A powered-off report ends an active session.
            if (!device.isPowerOn() && config.isActive()) {
                config.setActive(false);
            }
        } else {
            Log.e(TAG, packet.getError());
        }
    }

    /**
     * 1秒检测一次。
     */
    private synchronized void onSecondTick() {
        // Does nothing until start has run.
        if (isActive()) {
            config.secondsSinceStatus++;
            // The equality fires once per silence, at the fifth second: battery averaging restarts
            // and the device is marked disconnected.
            if (config.secondsSinceStatus == 5) {
                config.batterySum = 0;
                config.batterySamples = 0;
                config.setConnected(false);

            } else if (config.secondsSinceStatus >= 60) {
                //允许待机1分钟。
                config.secondsSinceStatus = 0;
                // At 60 silent seconds the counter goes back to 0 and an active session ends; the
                // count then climbs again, so the disconnect step repeats 5 seconds later.
                if (config.isActive()) {
                    config.setActive(false);
                }
            }
        }
    }


    private void handlePacket(byte[] buffer) {
        StatusPacket packet = PacketCodec.decodeStatus(buffer);
        applyStatus(packet);
    }


    /**
     * Runs every 100 ms on the poll timer thread; only every fifth call does any work.
     */
    private void onPollTick() {
        // While stopped, the counter stays at 0, so the first sync after start comes on the fifth
        // tick, 500 ms later.
        if (!isActive()) {
            tickCount = 0;
            return;
        }

        // The counter is incremented before the modulo, so ticks 5 and 10 are syncs, which is once
        // every 500 ms.
        boolean sync = ++tickCount % 5 == 0;
        if (sync) {
            config.tick();
            // While active, the config is resent on each sync only when the device is connected.
            if (config.isActive()) {
                if(config.isConnected()){
                    sendConfig();
                }
            }else {
                // While inactive, each sync sends the config and decrements stopCountdown until it
                // reaches zero.
                if (config.stopCountdown > 0) {
                    sendConfig();
                    config.stopCountdown--;
                }else{
                    // After the countdown ends, a send happens on every sixth sync, which is about
                    // every 3 s.
                    config.stopElapsed++;
                    if (config.stopElapsed >=6) {
                        sendConfig();
                        config.stopElapsed = 0;
                    }
                }
            }
        }


        // Wraps at 10, a multiple of 5, so the spacing between syncs stays even across the wrap.
        if(tickCount >= 10){
            tickCount = 0;
        }

    }

    private void sendBytes(byte[] buffer) {
        BleConnector.getInstance().write(buffer);
    }

    private void createConfig() {
        config = new DeviceConfig(0);
    }

    /**
     * A duplicate is ignored, so each listener is notified once per event.
     */
    @Keep
    public void addServiceListener(ServiceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Keep
    public DeviceConfig getK13Config() {
        return config;
    }

    /**
     * Registers bleListener without changing started or config, unlike start.
     */
    public void attachBleListener() {
        BleConnector.getInstance().setBleListener(bleListener);
    }

    /**
     * Overwrites the four shared BatteryLevel thresholds on every call; the application, by
     * contrast, is kept from the first call only.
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
        return started;
    }

    /**
     * Each post method wraps its arguments in a MessageArgs and queues it on the handler, so
     * listeners are called on the main thread whichever thread posts.
     */
    void postActionChanged(int address, int action) {
        MessageArgs arg = new MessageArgs();
        arg.address = address;
        arg.action = action;
        Message msg = handler.obtainMessage(MSG_ACTION, arg);
        handler.sendMessage(msg);
    }

    void postActiveChanged(int address, boolean active) {
        MessageArgs arg = new MessageArgs();
        arg.address = address;
        arg.active = active;
        Message msg = handler.obtainMessage(MSG_ACTIVE, arg);
        handler.sendMessage(msg);
    }

    void postStatusChanged(int address, boolean worn, int battery) {
        MessageArgs arg = new MessageArgs();
        arg.address = address;
        arg.worn = worn;
        arg.battery = battery;
        Message msg = handler.obtainMessage(MSG_STATUS, arg);
        handler.sendMessage(msg);
    }

    @Keep
    public void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    void postGearChanged(int address, int gear) {
        MessageArgs arg = new MessageArgs();
        arg.address = address;
        arg.gear = gear;
        Message msg = handler.obtainMessage(MSG_GEAR, arg);
        handler.sendMessage(msg);
    }

    /**
     * Ignored when already started; otherwise it builds a new config, so values from an earlier
     * session are dropped.
     */
    @Override
    public void start() {
        if(started)return;
        createConfig();

        BleConnector.getInstance().setBleListener(bleListener);
        started = true;
    }

    /**
     * Leaves config in place but inactive; once started is false, both timer callbacks return at
     * once.
     */
    @Override
    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        config.setActive(false);
    }


    /**
     * Called from onPollTick; the protocol comes from the last applied status, and setConfig also
     * copies the checksum form.
     */
    void sendConfig() {
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) config.getProtocol());
        packet.setConfig(config);
        byte[] buffer = PacketCodec.encodeConfig(packet);
        sendBytes(buffer);
    }

    /**
     * Sends config.getLimitSurplus(1) and getLimitSurplus(2) together with the current date.
     */
    void sendLimit() {
        LimitPacket packet = new LimitPacket();
        packet.setProtocol((byte) config.getProtocol());
        packet.setLimits(config.getLimitSurplus(1), config.getLimitSurplus(2));
        byte[] buffer = PacketCodec.encodeLimit(packet);
        sendBytes(buffer);


    }

    /**
     * These scan and connection methods all forward to FitnessServiceHelper, passing this service.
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

    /**
     * Every callback except onBleStatusChanged is delivered on the main thread through the
     * handler.
     */
    @Keep
    public interface ServiceListener {
        /**
         * Here address is the MAC string from the connector, unlike the int address passed to the
         * other callbacks.
         */
        void onBleStatusChanged(String address, boolean running);


        /**
         * 动作改变后触发
         *
         * @param address 设备类型
         * @param action  执行动作
         * @see Action
         */
        void onDeviceActionChanged(int address, int action);

        void onDeviceActiveChanged(int address, boolean active);

        /**
         * 收到设备状态数据后触发
         *
         * @param address 设备类型
         * @param worn    是否装戴
         * @param battery 电量水平
         */
        void onDeviceStatusChanged(int address, boolean worn, int battery);

        /**
         * 完成设置挡位后触发
         *
         * @param address 设备类型
         * @param gear    发送的挡位
         */
        void onDeviceGearChanged(int address, int gear);
    }

    /**
     * One holder for every message kind; each handler case reads only the fields its post method
     * set, and the rest stay at their defaults.
     */
    private static class MessageArgs {
        int address;
        int action;
        int battery;
        int gear;
        boolean active;
        boolean worn;
    }

}
