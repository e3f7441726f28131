/*
 * Singleton service that keeps a BLE fitness device in sync: it sends configuration frames on a
 * timer, parses status frames coming back, and reports changes to registered listeners. start()
 * creates the shared DeviceConfig and hooks bleListener into BleConnector, after which received
 * bytes flow through parsePacket and handleStatusPacket into that config. Two daemon timers
 * created with the instance run onPollTick every 250 ms and checkLinkTimeout every second, and
 * both skip their work while the service is inactive. The post* methods wrap events in a
 * MessageBody and hand them to a main-looper Handler, which calls the matching notify* method so
 * listeners run on the main thread.
 */
package com.talronex.k23.fitness.service;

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
import com.talronex.k23.fitness.config.BatteryLevel;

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

public class FitnessService implements IFitnessService {
    @Keep
    public static final int ACTION_PULSE = 0;
    @Keep
    public static final int ACTION_PAUSE = 1;
    private static final String LOG_DIR = "/examplecorp/log/";
    @Keep
    public static final int BATTERY_DEPLETED = 0;
    @Keep
    public static final int BATTERY_LOWER = 1;
    @Keep
    public static final int BATTERY_LOW = 2;
    @Keep
    public static final int BATTERY_FULL = 3;
    private static final String TAG = "FitnessService";

    /**
     * Handler message codes; each what value selects one notify* method in handleMessage.
     */
    private static final int
            MSG_ACTIVE_CHANGED = 1,
            MSG_ACTION_CHANGED = 2,
            MSG_STATUS_CHANGED = 3,
            MSG_KEY_PRESSED = 4,
            MSG_STRENGTH_CHANGED = 5;

    /**
     * Set by start() and cleared by stop(); the timers read it through isActive().
     */
    private boolean active = false;
    /**
     * Counts poll ticks from 0 to 9, restarting at 0 after ten ticks or whenever the service is
     * inactive.
     */
    private int tickCount = 0;
    private Application application;
    /**
     * Null until the first start() and replaced on each start, so parsePacket guards against null
     * and sendConfig/sendPayload need start() first.
     */
    private DeviceConfig deviceConfig;
    /**
     * Listeners are called in registration order; addServiceListener skips duplicates.
     */
    private List<ServiceListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so every notify* call made from here runs on the main thread
     * whichever thread posted; MSG_STRENGTH_CHANGED is the only message without a MessageBody.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MessageBody body;
            switch (msg.what) {
                case MSG_ACTIVE_CHANGED:
                    body = (MessageBody) msg.obj;
                    notifyActive(body.active);
                    break;
                case MSG_ACTION_CHANGED:
                    body = (MessageBody) msg.obj;
                    notifyAction(body.action);
                    break;
                case MSG_STATUS_CHANGED:
                    body = (MessageBody) msg.obj;
                    notifyStatus(body.connected, body.status);
                    break;
                case MSG_KEY_PRESSED:
                    body = (MessageBody) msg.obj;
                    notifyKeyPressed(body.keyCode, body.keyValue);
                    break;
                case MSG_STRENGTH_CHANGED:
                    notifyStrength();
                    break;
            }
        }
    };
    /**
     * Forwards link changes straight to listeners without going through the handler, and passes
     * every received byte array to parsePacket.
     */
    private BleConnector.BleListener bleListener = new BleConnector.BleListener() {
        @Override
        public void onBleStatusChanged(String address, boolean connected) {
            notifyBleStatus(address, connected);
        }

        @Override
        public void onDeviceConnected(BleDevice bleDevice, int status) {

        }

        @Override
        public void onPacketReceived(byte[] bytes) {
            parsePacket(bytes);
        }
    };

    /**
     * Created eagerly, so the two timers start as soon as the class is initialised.
     */
    private static final FitnessService INSTANCE = new FitnessService();

    private FitnessService() {
        // Daemon timer, so it does not keep the process alive; first run after one second, then
        // every 250 ms.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                onPollTick();
            }
        }, 1000, 250L);
        // Separate one-second timer, so five missed status frames in a row means roughly five
        // seconds of silence.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                checkLinkTimeout();
            }
        }, 1000, 1000);
    }

    /**
     * Appends one line of the form "HH:mm:ss> message" plus CRLF to a per-day file named
     * k23-yyyyMMdd.log under the external storage log directory. If the directory is missing and
     * cannot be created the message is dropped; any other failure is printed and swallowed, so
     * callers never see an exception.
     */
    public static void writeLog(String message) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);
            String logName = "k23-" + dateFormatter.format(new Date()) + ".log";
            String filePath = Environment.getExternalStorageDirectory().getPath() + LOG_DIR;
            File file = new File(filePath);
            if (!file.exists() && !file.mkdirs()) {
                return;
            }
            message = timeFormatter.format(new Date()) + "> " + message + "\r\n";
            // Opened in append mode; try-with-resources closes the stream after each line.
            try (FileOutputStream out = new FileOutputStream(filePath + logName, true)) {
                out.write(message.getBytes());
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取服务单例对象
     *
     * @return 当前服务类的唯一实例
     */
    @Keep
    public static FitnessService getInstance() {
        return INSTANCE;
    }

    /**
     * 通知蓝牙状态改变
     *
     * @param address   mac address
     * @param connected connected
     */
    private void notifyBleStatus(String address, boolean connected) {
        // Called directly from bleListener rather than through handler, so listeners receive this
        // event on the caller's thread.
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onBleStatusChanged(address, connected);
            }
        }
    }

    /**
     * 通知执行机构动作改变
     *
     * @param action action
     */
    private void notifyAction(int action) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActionChanged(action);
            }
        }
    }

    /**
     * 通知设备运行状态改变
     *
     * @param active active
     */
    private void notifyActive(boolean active) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceActiveChanged(active);
            }
        }
    }

    /**
     * 通知按键状态改变
     *
     * @param keyCode   key code
     * @param keyValue  key value
     */
    private void notifyKeyPressed(int keyCode, int keyValue) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceKeyPressed(keyCode, keyValue);
            }
        }
    }

    /**
     * 通知设备状态改变
     *
     * @param worn working
     * @param battery power level
     */
    private void notifyStatus(boolean worn, int battery) {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStatusChanged(worn, battery);
            }
        }
    }

    /**
     * 通知设备强度改变
     */
    private void notifyStrength() {
        if (listeners.size() > 0) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceStrengthChanged();
            }
        }
    }

    /**
     * 解析状态包
     *
     * @param packet packet
     */
    private synchronized void handleStatusPacket(StatusPacket packet) {
        // Synchronized with checkLinkTimeout so resetting timeoutCounter cannot interleave with
        // its increment. A frame whose protocol byte differs from the configured one is dropped
        // without resetting the counter, so it still counts toward a timeout.
        if (packet.isValid()) {
            if (packet.getProtocol() != (byte) deviceConfig.getProtocol()) {
                Log.e(TAG, "wrong k23 address.");
                return;
            }
            StatusInfo status = packet.getStatus();
            deviceConfig.setConnected(status.isWorn());
            deviceConfig.accumulateBattery(status.getBattery());
            // The serial decoded from the frame becomes the device name; it is null when the
            // frame's data length is under 15.
            deviceConfig.setName(status.getSerial());
            deviceConfig.setVersion(status.getVersion());
            deviceConfig.setModel(status.getModel());
            // A valid frame restarts the five-second link timeout.
            deviceConfig.timeoutCounter = 0;
            // Remembers whether the device used the split two-byte checksum, so later config and
            // payload frames are built in the same form.
            deviceConfig.sessionStarted = packet.extendedChecksum;
        } else {
            // The text comes from parseStatus: array too short, checksum mismatch, or data length
            // under 4.
            Log.e(TAG, packet.getErrorMessage());
        }
    }

    /**
     * 接收链路超时检测
     */
    private synchronized void checkLinkTimeout() {
        if (isActive()) {
            // Five one-second ticks without a valid status frame: when the counter goes from 4 to
            // 5, it and the battery sample totals are cleared and the device is marked
            // disconnected.
            if (++deviceConfig.timeoutCounter >= 5) {
                deviceConfig.timeoutCounter = 0;
                deviceConfig.batterySum = 0;
                deviceConfig.sampleCount = 0;
                deviceConfig.setConnected(false);
            }
        }
    }

    /**
     * 将接收到的数据进行分析
     *
     * @param bytes bytes
     */
    private void parsePacket(byte[] bytes) {
        // Frames arriving before the first start() are discarded.
        if (deviceConfig == null) return;
        StatusPacket packet = PacketCodec.parseStatus(bytes);
        handleStatusPacket(packet);
    }

    private void onPollTick() {
        // While inactive only the tick counter is reset.
        if (!isActive()) {
            tickCount = 0;
            return;
        }
        tickCount++;
        deviceConfig.tick();

        // An active device gets a config frame every 250 ms, but only while connected. Otherwise
        // pendingCountdown frames go out one per tick (3 gives three frames over 750 ms), and
        // after that one frame every 12 ticks, i.e. every 3 seconds.
        if (deviceConfig.isActive()) {
            if (deviceConfig.isConnected()) {
                sendConfig();
            }
        } else if (deviceConfig.pendingCountdown > 0) {
            sendConfig();
            deviceConfig.pendingCountdown--;
        } else {
            if (++deviceConfig.idleCounter >= 12) {
                sendConfig();
                deviceConfig.idleCounter = 0;
            }
        }

        if (tickCount >= 10) {
            tickCount = 0;
        }
    }

    /**
     * 重置设备配置
     */
    private void resetConfig() {
        // A fresh config on every start(), so settings from a previous run are not carried over.
        deviceConfig = new DeviceConfig(0);
    }

    /**
     * send data to device
     *
     * @param bytes data
     */
    private void sendBytes(byte[] bytes) {
        // Writes through the shared BleConnector; nothing is queued here.
        BleConnector.getInstance().write(bytes);
    }

    /**
     * send configuration packet data
     */
    void sendConfig() {
        // setConfig copies sessionStarted into the packet, so its length and checksum form match
        // what the device last sent.
        ConfigPacket packet = new ConfigPacket();
        packet.setProtocol((byte) deviceConfig.getProtocol());
        packet.setConfig(deviceConfig);
        sendBytes(PacketCodec.encodeConfig(packet));
    }

    /**
     * send query status packet data
     */
    void sendQuery() {
        // The query frame always uses protocol 0x05 and a single-byte checksum, independent of
        // deviceConfig.
        sendBytes(PacketCodec.encodeQuery());
    }

    /**
     * send payload packet data
     *
     * @param action action
     * @param data   payload data
     */
    void sendPayload(int action, byte[] data) {
        // data should hold six bytes; encodePayload places them after the action byte in a
        // fixed-size frame.
        PayloadPacket packet = new PayloadPacket();
        packet.setProtocol((byte) deviceConfig.getProtocol());
        packet.extendedChecksum = deviceConfig.sessionStarted;
        packet.setAction(action);
        packet.setData(data);
        sendBytes(PacketCodec.encodePayload(packet));
    }

    /**
     * add device listener
     *
     * @param listener listener
     */
    @Keep
    public void addServiceListener(ServiceListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added again
        // and is called once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 获取设备的配置参数。此方法获取接口实例的参数，不会进入与设备的通讯。
     *
     * @return 设备的配置参数
     */
    @Keep
    public DeviceConfig getK23Config() {
        return deviceConfig;
    }

    /**
     * 初始化设备
     *
     * @param application application
     */
    @Override
    public void init(@NonNull Application application) {
        // Overwrites the static BatteryLevel values on every call, but only the first Application
        // passed is kept.
        BatteryLevel.LEVEL_0 = 0xC5;
        BatteryLevel.LEVEL_1 = 0xD3;
        BatteryLevel.LEVEL_2 = 0xD9;
        BatteryLevel.LEVEL_3 = 0xEE;
        if (this.application == null) {
            this.application = application;
        }
    }

    /**
     * 是否正在运行
     *
     * @return running status
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Reattaches bleListener without creating a new config or changing active, unlike start().
     */
    public void registerBleListener() {
        BleConnector.getInstance().setBleListener(bleListener);
    }

    /**
     * post action message
     *
     * @param action Action Code
     */
    void postAction(int action) {
        // Callable from any thread; the Handler delivers the value to notifyAction on the main
        // thread.
        MessageBody body = new MessageBody();
        body.action = action;
        Message message = handler.obtainMessage(MSG_ACTION_CHANGED, body);
        handler.sendMessage(message);
    }

    /**
     * remove device listener
     *
     * @param listener listener
     */
    @Keep
    public void removeServiceListener(ServiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * post active message
     *
     * @param active active
     */
    void postActive(boolean active) {
        MessageBody body = new MessageBody();
        body.active = active;
        Message message = handler.obtainMessage(MSG_ACTIVE_CHANGED, body);
        handler.sendMessage(message);
    }

    /**
     * 启动设备服务。已启动时重复调用无效。
     */
    @Override
    public void start() {
        // Repeated calls are ignored. active is set last, after the config exists, because the
        // timers use deviceConfig once isActive() is true.
        if (active) return;
        resetConfig();
        BleConnector.getInstance().setBleListener(bleListener);
        active = true;
    }

    /**
     * 停止服务。
     */
    @Override
    public void stop() {
        if (!active) return;
        // deviceConfig is kept after stopping, so getK23Config still returns the last state.
        active = false;
        deviceConfig.setActive(false);
    }

    /**
     * post key message
     *
     * @param keyCode  Key Code
     * @param keyValue Key Value
     */
    void postKeyPressed(int keyCode, int keyValue) {
        MessageBody body = new MessageBody();
        body.keyCode = keyCode;
        body.keyValue = keyValue;
        Message message = handler.obtainMessage(MSG_KEY_PRESSED, body);
        handler.sendMessage(message);
    }

    /**
     * post the device status notification message
     *
     * @param worn working
     * @param battery power level
     */
    void postStatus(boolean worn, int battery) {
        MessageBody body = new MessageBody();
        // MessageBody.connected carries the worn flag and status carries the battery value.
        body.connected = worn;
        body.status = battery;
        Message message = handler.obtainMessage(MSG_STATUS_CHANGED, body);
        handler.sendMessage(message);
    }

    /**
     * post the device strength notification message
     */
    void postStrength() {
        // No MessageBody; handleMessage calls notifyStrength without reading msg.obj.
        Message message = handler.obtainMessage(MSG_STRENGTH_CHANGED, null);
        handler.sendMessage(message);
    }

    /**
     * One holder for every message kind; each post* method fills only the fields its message code
     * reads.
     */
    private static class MessageBody {
        boolean active;
        int action;
        int keyCode;
        int keyValue;
        boolean connected;
        int status;
    }

    /**
     * 设备监听器，设备的状态变化将通过该回调接口进行通知。
     */
    @Keep
    public interface ServiceListener {
        /**
         * 设备运行状态发生改变后回调此函数
         *
         * @param active true为正在运行，否则为false
         */
        void onDeviceActiveChanged(boolean active);

        /**
         * 设备动作命令发生改变后回调此函数
         *
         * @param action 新的动作命令
         */
        void onDeviceActionChanged(@FitnessService.Action int action);

        /**
         * 设备的按键状态发生改变回调此函数。其中keyCode指出了是哪一个按键，keyValue则指出该按键是按下还是松开。
         *
         * @param keyCode  按键码ID
         * @param keyValue 按键状态
         */
        void onDeviceKeyPressed(int keyCode, int keyValue);

        /**
         * 设备状态发生改变时回调此函数。其中worn指示是否佩戴，battery为设备电池状态。
         *
         * @param worn 是否佩戴
         * @param battery 设备电池等级
         */
        void onDeviceStatusChanged(boolean worn, int battery);

        /**
         * 设备强度值发生变化时回调此函数
         */
        void onDeviceStrengthChanged();

        /**
         * 蓝牙连接状态发生变化时回调此函数
         *
         * @param address   蓝牙MAC地址
         * @param connected 是否连接
         */
        void onBleStatusChanged(String address, boolean connected);
    }

    /**
     * The BLE methods below all delegate to FitnessServiceHelper, passing this service.
     */
    @Override
    public void connect(BleDevice bleDevice, IBleConnector.ConnectCallback connectCallback) {
        FitnessServiceHelper.connect(this, bleDevice, connectCallback);
    }

    @Override
    public void scan(IBleConnector.ScanCallback scanCallback) {
        FitnessServiceHelper.scan(this, scanCallback);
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
    public void cancelScan() {
        FitnessServiceHelper.cancelScan(this);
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
    public String getBleName() {
        return FitnessServiceHelper.getBleName(this);
    }

    @Override
    public String getBleMAC() {
        return FitnessServiceHelper.getBleMac(this);
    }

    /**
     * 设备动作
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Action {
    }
}
