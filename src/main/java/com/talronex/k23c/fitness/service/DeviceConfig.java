/*
 * Tracks one device's training state and drives it from a 250 ms tick. onTick moves through a
 * four-tick phase per second, counts down cycles and rest periods of the TrainingSession, and adds
 * up elapsed seconds until the train time runs out. setMode must come before setActive(true),
 * which either restarts the session or resumes it past completed cycles. Device responses come
 * back in through setConnected, accumulateSample, setName, setVersion and setIntensity. Changes
 * reach listeners by posting through the FitnessService singleton.
 */
package com.talronex.k23c.fitness.service;

import androidx.annotation.NonNull;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.talronex.k23c.fitness.config.BatteryLevel;

import app.config.Defaults;

/**
 * 设备状态，由服务与UI共享。
 */
public class DeviceConfig {
    /**
     * Fixed at construction; FitnessService creates its config with index 0.
     */
    private final int index;
    private String name;
    private String version;
    private boolean active = false;
    private boolean mainSwitch = false; //是否在活动周期内的输出状态。
    private TrainingSession mode;
    private final boolean[] switches; //各通道开关
    private final byte[] strengths; //各通道输出强度
    /**
     * Copied from the last valid response's nibbleChecksum and echoed into every command packet by
     * FitnessService.sendCommand.
     */
    boolean lastAck = false;
    private int spanTime = 0; //已训练秒数，重新开始时清零。
    private int tick = 0; //tick计数，重新开始时清零。
    /**
     * Counts down once per second. While running it holds the cycles left in the current parameter
     * group; during rest it holds the rest seconds left.
     */
    private int surplus = 0; //剩余计数
    /**
     * True while outputting cycles and false during rest or after deactivation; it starts true so
     * a fresh session begins in the output phase.
     */
    private boolean running = true;
    private boolean connected = false;
    /**
     * One of the FitnessService BATTERY_* values; 3 is BATTERY_FULL.
     */
    private int batteryLevel = 3;
    private int intensity = 1;
    /**
     * Running sum and count of device state samples, averaged and cleared every third sample; the
     * FitnessService watchdog also clears them on disconnect.
     */
    int sampleSum = 0;
    int sampleCount = 0;

    /**
     * Used as the address of outgoing packets; responses carrying a different address are dropped.
     */
    private int protocol = 5;

    //<editor-fold defaultstate="collapsed" desc="Constructor">
    DeviceConfig(int index) {
        this.index = index;
        // Ten channels, each switched on with strength 0, so nothing is output until a strength is
        // set.
        switches = new boolean[10];
        strengths = new byte[10];
        for (int i = 0; i < switches.length; i++) {
            switches[i] = true;
            strengths[i] = 0;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private">
    private boolean isModeMissing() {
        return this.mode == null;
    }

    //用于初始化或重新加入的情况。从头开始。
    private void resetSession(boolean newController) {
        // surplus is reloaded from the mode's cycle count after mode.reset(), so the first
        // parameter group runs in full. Only newController also clears spanTime, which restarts
        // the countdown in getInvertedTime.
        mainSwitch = false;
        running = true;
        tick = 0;
        if (newController) {
            spanTime = 0;
        }
        if (this.isModeMissing()) {
            surplus = 0;
        } else {
            this.mode.reset();
            surplus = mode.getCycles();
        }
    }

    //用于暂停后重新开始的情况。跳过已经完成的部分。
    private void advanceSession() {
        // For a scaled mode the tick phase restarts, spanTime is reduced by the mode's
        // completed-cycle count and the cycle count is reloaded; otherwise tick, spanTime and
        // surplus keep their values. In both cases the mode enters its hold stage and its units
        // restart.
        mainSwitch = false;
        running = true;
        if (this.mode.isScaled()) {
            tick = 0;
            if (this.isModeMissing()) {
                surplus = 0;
            } else {
                spanTime = spanTime - mode.getCompletedCycles();
                mode.enterHold();
                this.surplus = mode.getCycles();
            }
        } else {
            this.mode.enterHold();
        }
        this.mode.restartUnits();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Outter Controlling">

    /**
     * 每个tick为250ms，一秒计4tick。
     */
    void onTick() {
        // Called from FitnessService's 250 ms timer. An inactive config only forces the main
        // switch off. A disconnected one returns before tick advances, so neither the phase nor
        // the elapsed time moves while the link is down.
        if (!isActive()) {
            this.mainSwitch = false;
            return;
        }
        if (!isConnected()) return;
        // 本tick在每秒中的相位。
        final boolean isRound = ((tick % 4) == 2);   //每秒第3个tick
        // With four ticks per second, tick 0 is the session start, ticks 4, 8, 12 … are round
        // starts and ticks 2, 6, 10 … fall mid-round.
        final boolean isRoundStart = ((tick % 4) == 0); //每秒第1个tick
        final boolean isSessionStart = (tick == 0); //周期开始

        //每秒累计一次训练时间，时间用尽则停止。
        if (!isSessionStart && isRoundStart) {
            // spanTime grows once per second from tick 4 onward. For example, trainTime 1 gives 60
            // s; once spanTime reaches 60, the next round start finds 0 left and deactivates the
            // config.
            if (this.getInvertedTime() <= 0) {
                this.setActive(false);
                return;
            }
            this.spanTime++;
        }

        // ACTION_PULSE is posted once at tick 0 and again whenever output should be running but
        // the main switch is off, for example after advanceSession cleared it.
        if (isSessionStart || (this.running && (!this.mainSwitch))) {
            this.mainSwitch = true;
            FitnessService.getInstance().postAction(FitnessService.ACTION_PULSE);
        }

        // A rest time of 0 means output never pauses. surplus still counts down each second, and
        // when it runs out the next parameter group is loaded instead of entering rest.
        if (this.mode.getRestTime() == 0) {
            //无休息时间，持续输出
            this.running = true;
            this.mainSwitch = true;
            if (!isSessionStart && isRoundStart) {
                // Example with 5 cycles: surplus becomes 4, 3 and 2 at ticks 4, 8 and 12, decaying
                // strengths at 2 if the mode is in its hold stage. It becomes 1 at tick 16, is
                // zeroed mid-round at tick 18, and tick 20 loads the next group.
                if (surplus <= 0) {
                    //计数用尽，切换到下一组参数
                    mode.advanceParam();
                    surplus = mode.getCycles();
                } else if (--surplus == 2 && mode.isHold()) {
                    //剩余2且处于保持段时衰减强度
                    this.decayStrengths();
                }
            } else if (isRound && surplus == 1) {
                // Zeroing the last count mid-round lets the next round start see an exhausted
                // counter.
                surplus = 0;
            }
            // The local tick and the mode's tick advance together; this early return skips the
            // shared increment at the end of the method.
            tick++;
            mode.tick();
            return;
        } else if (running) {  //正在运行，
            if (isRound) {
                if (surplus == 1) {
                    surplus = 0;
                }
            } else if (isRoundStart) { //本轮开始
                //计数用尽则进入休息期
                if (surplus <= 0) {
                    // Entering rest clears the output, loads the rest length into surplus and
                    // posts ACTION_PAUSE. At tick 0 the decrement is skipped, so the first second
                    // keeps the full count.
                    running = false;
                    this.mainSwitch = false;
                    surplus = mode.getRestTime();
                    FitnessService.getInstance().postAction(FitnessService.ACTION_PAUSE);
                } else if (!isSessionStart) {
                    surplus--;
                }
            }
        } else { //休息期间
            if (isRound) {
                if (surplus == 1) {
                    surplus = 0;
                }
            } else if (isRoundStart) { //本轮开始
                //休息结束则恢复输出
                if (surplus <= 0) {
                    // When rest ends, output resumes with the next parameter group, so parameter
                    // groups alternate with rest periods.
                    running = true;
                    this.mainSwitch = true;
                    mode.advanceParam();
                    surplus = mode.getCycles();
                    FitnessService.getInstance().postAction(FitnessService.ACTION_PULSE);
                } else if (!isSessionStart && --surplus == 2 && mode.isHold()) {
                    //剩余2且处于保持段时衰减强度
                    this.decayStrengths();
                }
            }
        }

        tick++;
        this.mode.tick();
    }

    /**
     * Sends data as a command of type 2 through FitnessService.sendCommand, which adds the
     * protocol address and the last acknowledgement flag.
     */
    public void sendRaw(byte[] data) {
        FitnessService.getInstance().sendCommand(2, data);
    }
    //</editor-fold>

    /**
     * 初始状态的克隆。
     *
     * @param source 另一个有效状态实例。
     */
    void copyFrom(DeviceConfig source) {
        // Ignored when copying onto itself or onto an active config. The mode reference is shared,
        // not cloned, so both configs then drive the same session object; the main switch is
        // forced off whatever the source holds.
        if (source == this) return;
        if (isActive()) return;
        this.mode = source.mode;
        this.mainSwitch = false;
        this.running = source.running;
        this.spanTime = source.spanTime;
        this.tick = source.tick;
        this.surplus = source.surplus;
    }

    //<editor-fold defaultstate="collapsed" desc="Customer Query ">
    public short getModeCode() {
        // Returns 0 when no mode is set, otherwise the mode's current level narrowed to short.
        return (short) (isModeMissing() ? 0 : this.mode.getCurrentLevel());
    }

    public String getName() {
        return name;
    }

    public int getIntensity() {
        return this.intensity;
    }

    //主开关打开，或处于活动状态且模式中有单元仍在输出时返回true。
    boolean isOutputting() {
        return mainSwitch || (active && mode.hasActiveUnit());
    }

    public TrainingSession getMode() {
        return this.mode;
    }

    /**
     * Reports the rest countdown. It is nonzero only while active and resting with seconds left,
     * and the byte cast keeps only the low eight bits of surplus.
     */
    byte getPendingPulses() {
        if (active) {
            if (!running && surplus > 0) {
                return (byte) surplus;
            }
        }
        return 0;
    }

    @Keep
    public int getAction() {
        // Derived from running alone, so after setActive(false) clears running an inactive config
        // reports ACTION_PAUSE.
        return (running) ? FitnessService.ACTION_PULSE : FitnessService.ACTION_PAUSE;
    }

    @Keep
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Keep
    public int getIndex() {
        return index;
    }

    @Keep
    public int getInvertedTime() {
        // Remaining seconds are trainTime times 60 minus spanTime, floored at 0. For example,
        // trainTime 20 and spanTime 1195 give 1200 - 1195 = 5; with no mode the result is 0.
        final int timeCost = isModeMissing() ? 0 : (mode.getTrainTime() * 60);
        final int ret = timeCost - spanTime;
        return (ret >= 0) ? ret : 0;
    }

    @Keep
    public boolean getMainSwitch() {
        return mainSwitch;
    }

    @Keep
    public int getProtocol() {
        return protocol;
    }

    @Keep
    public int getSpanTime() {
        return spanTime;
    }

    @Keep
    public byte getStrength(int channel) {
        // Out-of-range channels read as 0 instead of throwing.
        if (channel >= 0 && channel < strengths.length) {
            return strengths[channel];
        }
        return 0;
    }

    @Keep
    public int getSurplus() {
        // Negative counts are reported as 0.
        return (surplus < 0) ? 0 : surplus;
    }

    @Keep
    public boolean getSwitch(int channel) {
        return (channel >= 0 && channel < switches.length && switches[channel]);
    }

    @Keep
    public String getVersion() {
        return version;
    }

    byte getModeStatus() {
        // Reads the mode's rest time only while active and returns 0 otherwise; setActive(true)
        // throws when no mode is set.
        return this.active ? (byte) mode.getRestTime() : 0;
    }

    //运行期间返回当前正在倒计时的计数值，暂停期间返回 0。
    byte getActivePulses() {
        if (active) {
            if (running && surplus > 0) {
                return (byte) surplus;
            }
        }
        return 0;
    }

    /**
     * 返回当前是否为活动状态。
     *
     * @return 如果设备处于活动状态返回true，否则返回false。
     */
    @Keep
    public boolean isActive() {
        return active;
    }

    @Keep
    public boolean isConnected() {
        return connected;
    }

    byte getModeTotal() {
        // Returns the mode's cycle count while active, 0 otherwise.
        return this.active ? (byte) mode.getCycles() : 0;
    }

    public int getUnitValue(int channel) {
        // Returns the pulse width of the unit registered for this channel, or 0 when there is no
        // mode or no unit.
        if (isModeMissing()) return 0;
        final DeviceUnit u = mode.getUnit(channel);
        return u != null ? u.getPulseWidth() : 0;
    }

    public String describeStrengths() {
        // Joins the scaled strengths of channels 0 to 3 with dashes, e.g. "12-0-5-0"; the result
        // is all zeros while not running.
        return String.valueOf(this.getScaledStrength(0)) + "-" +
                String.valueOf(getScaledStrength(1)) + "-" +
                String.valueOf(getScaledStrength(2)) + "-" +
                String.valueOf(getScaledStrength(3));
    }

    public byte getScaledStrength(int channel) {
        // Returns 0 when not running, that is during rest or when inactive. Without a mode the raw
        // strength is returned. Otherwise the unit samples the strength and the result is
        // multiplied by the mode's scale and rounded, e.g. a sample of 10 with scale 0.5 gives 5.
        if (channel < 0 || channel >= strengths.length || !running) {
            return 0;
        }
        if (isModeMissing()) {
            return strengths[channel];
        }
        final DeviceUnit u = mode.getUnit(channel);
        return (u != null) ?
                (byte) Math.round(mode.getScale() * u.sampleAt(strengths[channel])) :
                (byte) 0;
    }
//</editor-fold>

    /**
     * 返回给定的通道当前是否有效。
     *
     * @param channel 输出通道。
     * @return 如果给定的通道有效，返回true, 否则返回false。
     */
    boolean isChannelOn(int channel) {
        boolean result = false;
        if (channel >= 0 && channel < switches.length) {
            // 1. 必须处于活动状态，且通道强度大于0。
            if (isActive() && getStrength(channel) > 0) {
                // 2. 无对应单元，通道关闭。
                DeviceUnit u = mode.getUnit(channel);
                if (u != null) {
                    // 3. 峰转换尖峰输出受单元本身工作模式影响，与暂停与否无关。
                    if (u.isPeaked()) {
                        result = u.isActive() && getSwitch(channel);
                    }
                    // 4. 仍在运转、且通道已打开。
                    else {
                        result = (mainSwitch && running && getSwitch(channel));
                    }
                }
            }
        }
        return result;
    }

    /**
     * 发送测试命令。
     */
    public void sendPing() {
        // Sends a command of type 1 with no payload.
        FitnessService.getInstance().sendCommand(1, null);
    }

    //<editor-fold defaultstate="collapsed" desc="Local Update">

    void decayStrengths() {
        // Each channel drops to a third, truncated, so 10 becomes 3. Values 1 and 2 would become
        // 0, so they are left unchanged, and 0 stays 0; listeners are told afterwards.
        for (int i = 0; i < strengths.length; i++) {
            int decayed = (int) (strengths[i] / 3.0);
            if (decayed > 0) {
                strengths[i] = (byte) decayed;
            }
        }
        FitnessService.getInstance().postStrengthChanged();
    }

    @Keep
    public void setActive(boolean active) {
        // Activating without a mode throws, while deactivating is allowed either way. A call with
        // the current value returns before anything is sent.
        if (isModeMissing()) {
            if (active) {
                throw new NullPointerException("Please setMode() first.");
            }
        }
        if (this.active == active) return;

        this.active = active;
        if (active) { //设置为活动比较特殊，要根据周期时间与单元计时情况确定是重开始还是恢复
            // A fresh session (spanTime 0) or one whose train time is used up restarts from
            // scratch. A partly used one resumes through advanceSession and keeps its elapsed
            // time.
            if (spanTime == 0 || this.getInvertedTime() <= 0) {
                resetSession(true);
            } else {
                advanceSession();
            }
        } else {  //设置为静止，停止运行。
            this.running = false;
            //之后继续发送10次状态包。
            this.pauseCountdown = 10;
            this.idleCountdown = 0;
        }
        // The main switch is set before syncImmediate, so the packet sent right away already
        // carries it. The action and active changes then reach listeners through the main-thread
        // handler.
        this.mainSwitch = (active && running);
        //主开关信息应立即发出。
        syncImmediate();
        FitnessService.getInstance().postAction((this.active && this.running) ?
                FitnessService.ACTION_PULSE : FitnessService.ACTION_PAUSE);
        FitnessService.getInstance().postActive(this.active);
    }

    @Keep
    public void setMode(@NonNull TrainingSession mode) {
        // Setting a mode always restarts the session and clears elapsed time, even while active.
        this.mode = mode;
        resetSession(true);
    }

    @Keep
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    @Keep
    public void setStrength(int channel, byte value) {
        if (channel >= 0 && channel < strengths.length) {
            // Values outside 0 to Defaults.defaultSize are silently ignored rather than clamped.
            if (value >= 0 && value <= Defaults.defaultSize) {
                strengths[channel] = value;
            }
        }
    }

    @Keep
    public void setSwitch(int channel, boolean on) {
        // An unchanged value does nothing. A change is pushed at once only while active with the
        // main switch on; otherwise it goes out with the next scheduled status packet.
        if (channel >= 0 && channel < switches.length) {
            if (switches[channel] != on) {
                switches[channel] = on;
                if (this.isActive() && this.getMainSwitch()) {
                    syncImmediate();
                }
            }
        }
    }

    @Keep
    public void syncImmediate() {
        // Sends a status packet now, outside the tick schedule.
        FitnessService.getInstance().sendStatus();
    }

    void accumulateSample(int state) {
        // Every three samples are averaged with integer division and mapped to a level: above
        // LEVEL_2 full, above LEVEL_1 low, above LEVEL_0 lower, otherwise depleted. With the
        // thresholds from FitnessService.init (197, 211, 217), samples 200, 210 and 220 average
        // 210, which gives BATTERY_LOWER. Listeners hear only of a changed level.
        this.sampleSum += state;
        if (++this.sampleCount >= 3) {
            int average = sampleSum / sampleCount;
            final int level = average > BatteryLevel.LEVEL_2 ?
                    FitnessService.BATTERY_FULL :
                    (
                            average > BatteryLevel.LEVEL_1 ?
                                    FitnessService.BATTERY_LOW :
                                    (
                                            average > BatteryLevel.LEVEL_0 ?
                                                    FitnessService.BATTERY_LOWER : FitnessService.BATTERY_DEPLETED
                                    )
                    );
            if (this.batteryLevel != level) {
                this.batteryLevel = level;
                FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
            }
            this.sampleSum = 0;
            this.sampleCount = 0;
        }
    }

    void setConnected(boolean connected) {
        // Only a change is posted. On connecting, the level is reset to BATTERY_FULL until the
        // next three samples are averaged.
        if (this.connected != connected) {
            this.connected = connected;
            if (this.connected) this.batteryLevel = FitnessService.BATTERY_FULL;
            FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
        }
    }

    void decreaseStrengths(int key) {
        // Keys 1 to 5 lower every channel by the key value, floored at 0 (strength 2 with key 3
        // becomes 0), then post the key as a decrement. Other keys change no state.
        if (key >= 1 && key <= 5) {
            for (int i = 0; i < strengths.length; i++) {
                int value = strengths[i] - key;
                if (value <= 0) value = 0;
                strengths[i] = (byte) value;
            }
            FitnessService.getInstance().postKey(0, key);
        } else if (key == 0xf0) {
            this.isModeMissing();
        }
    }

    void setName(String name) {
        this.name = name;
    }

    void increaseStrengths(int key) {
        // Keys 1 to 5 raise every channel by the key value and post it as an increment; other keys
        // are ignored.
        if (key >= 1 && key <= 5) {
            for (int i = 0; i < strengths.length; i++) {
                int value = strengths[i] + key;
                // Clamped to Defaults.defaultSize, matching the upper bound that setStrength accepts.
                if (value >= Defaults.defaultSize) value = Defaults.defaultSize;
                strengths[i] = (byte) value;
            }
            FitnessService.getInstance().postKey(key, 0);
        }
    }

    void setIntensity(int type) {
        // Set from the device type in each response; only a change is posted, and it reuses the
        // status message.
        if (this.intensity != type) {
            this.intensity = type;
            FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
        }
    }

    void setVersion(String version) {
        // Posts a status update when the stored version is null, empty or different from the new
        // one.
        if (TextUtils.isEmpty(this.version) || !this.version.equals(version)) {
            this.version = version;
            FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Transmission Counters">

    //距上次有效应答的秒数，达到5时视为断开。
    int watchdogCounter = 0;
    //停止后仍需发送的状态包次数。
    int pauseCountdown = 0;
    //静止期间发送状态包的tick间隔计数。
    int idleCountdown = 0;
    //</editor-fold>
}
