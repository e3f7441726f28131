/*
 * Tracks one output device's playback, channel and usage-limit state, and posts each change to the
 * FitnessService singleton. Callers set a mode with setMode before setActive(true). tick is then
 * called repeatedly, and every tenth counted call advances spanTime, counts surplus down and
 * switches the PulseSequence between pulse and rest phases. The limit fields form two budgets that
 * tick and tickLimit draw down and initLimit refills by calendar day and month. Connection,
 * battery, version and gear updates arrive through package-private setters.
 */
package com.talronex.k21.fitness.service;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.talronex.k21.fitness.config.BatteryLevel;

import java.util.Calendar;
import java.util.Date;

import androidx.annotation.NonNull;

public class DeviceConfig {
    private final int index;
    private boolean active = false;
    private boolean mainSwitch = false;
    boolean extended = false;
    /**
     * Null until setMode; setActive(true) throws while it is null, so any active config has a
     * mode.
     */
    private PulseSequence mode;
    /**
     * Number of 10-call windows played in this session; getInvertedTime subtracts it from
     * trainTime * 60.
     */
    private int spanTime = 0;
    /**
     * Counts tick() calls made while active and connected; tick % 10 selects the once-per-window
     * steps.
     */
    private int tick = 0;
    /**
     * Windows left in the current pulse or rest phase; getSurplus reports negative values as 0.
     */
    private int surplus = 0;
    private boolean running = true;
    private boolean connected = false;
    private String version;
    private int batteryLevel = 0;
    /**
     * Running sum and count of power samples; accumulatePower averages and clears both every 3
     * samples.
     */
    int powerSum = 0;
    int sampleCount = 0;
    /**
     * Ten channels: all switches start on and all strengths start at 0.
     */
    private final byte[] strengths;
    private final boolean[] switches;
    /**
     * Protocol 161 turns the usage limit off and keeps setLimitEnabled from turning it on.
     */
    private int protocol = 32;
    private boolean limitRunning = false;
    private boolean limitEnabled = false;
    private int limitYear = 0;
    private int limitMonth = 0;
    private int limitDay = 0;
    /**
     * Defaults that initLimit uses to refill primaryLimit and secondaryLimit and to clamp the
     * values passed in.
     */
    private int limitTimeMax = 400;
    private int primaryLimit = 0;
    private int limitCap = 40;
    private int secondaryLimit = 0;
    /**
     * tickLimit raises this once per window; reaching 180 or secondaryLimit * 60 charges 3 to both
     * budgets.
     */
    private int elapsed = 0;
    int silentSeconds = 0;
    private int disconnectTicks = 0; // consecutive ticks where isConnected() was false
    int cooldown = 0;
    int pendingStep = 0;
    /**
     * Integer.MIN_VALUE marks an unset gear, for which getStrengthMax uses
     * FitnessService.GEAR_DEFAULT.
     */
    private int gear = Integer.MIN_VALUE;

    DeviceConfig(int index) {
        this.index = index;
        switches = new boolean[10];
        strengths = new byte[10];
        for (int i = 0; i < 10; i++) {
            switches[i] = true;
            strengths[i] = 0;
        }
    }

    private boolean hasNoMode() {return mode == null;}

    /**
     * Starts the mode from its beginning: clears the switch and tick counter, calls mode.reset()
     * and loads surplus with its duration. spanTime is cleared only when z10 is true. With no
     * mode, surplus becomes 0.
     */
    private void restart(boolean z10) {
        mainSwitch = false;
        running = true;
        tick = 0;
        if (z10) {
            spanTime = 0;
        }
        if (hasNoMode()) {
            surplus = 0;
        } else {
            mode.reset();
            surplus = mode.getDuration();
        }
    }

    /**
     * Resumes a session that still has time left. For a scaled mode, spanTime is rolled back by
     * mode.getElapsedUnits(), and the pulse restarts with tick 0 and a fresh surplus. Otherwise
     * only the pulse restarts, and tick and surplus keep their values.
     */
    private void advance() {
        mainSwitch = false;
        running = true;
        if (mode.isScaled()) {
            tick = 0;
            if (hasNoMode()) {
                surplus = 0;
            } else {
                spanTime -= mode.getElapsedUnits();
                mode.restartPulse();
                surplus = mode.getDuration();
            }
        } else {
            mode.restartPulse();
        }
    }

    /**
     * With bl2 true, the leftover elapsed count is charged to both budgets in units of 60,
     * rounded. Example: elapsed 95 gives 95 / 60 = 1, plus 1 because 35 > 30, so both budgets drop
     * by 2 and stop at 0. A charge of 0 returns without a sync. With bl2 false nothing is charged.
     * In both cases a time sync is sent only while the limit is running.
     */
    private void settleLimit(boolean bl2) {
        int n10 = (bl2) ? (this.elapsed / 60 + (this.elapsed % 60 > 0x1e ? 1 : 0)) : 1;
        if (bl2) {
            if (n10 == 0) {
                return;
            }
            this.primaryLimit -= n10;
            this.secondaryLimit -= n10;
            if (this.primaryLimit < 0) {
                this.primaryLimit = 0;
            }
            if (this.secondaryLimit < 0) {
                this.secondaryLimit = 0;
            }
            this.elapsed = 0;
        }
        if (!this.limitRunning) {
            return;
        }
        FitnessService.getInstance().sendTimeSync();
    }

    /**
     * With the limit enabled, counts consecutive calls made while disconnected. The 180th such
     * call stops the limit and resets the count; any connected call also resets it.
     */
    private void checkDisconnectTimeout() {
        if (this.limitEnabled) {
            if (this.isConnected()) {
                this.disconnectTicks = 0;
            } else if (++this.disconnectTicks >= 180) {
                this.limitRunning = false;
                this.disconnectTicks = 0;

            }
        }
    }

    /**
     * tick calls this once per window. After 180 windows, or sooner once elapsed reaches
     * secondaryLimit * 60, both budgets lose 3 and stop at 0. elapsed then restarts and
     * settleLimit(false) sends a sync. Example: secondaryLimit 2 fires at elapsed 120.
     */
    private void tickLimit() {
        if (this.limitEnabled) {
            if (++this.elapsed >= 180 || this.elapsed >= this.secondaryLimit * 60) {
                this.primaryLimit -= 3;
                this.secondaryLimit -= 3;
                if (this.primaryLimit < 0) {
                    this.primaryLimit = 0;
                }
                if (this.secondaryLimit < 0) {
                    this.secondaryLimit = 0;
                }

                this.elapsed = 0;
                this.settleLimit(false);
            }
        }
    }

    /**
     * Lets this config continue from where src is. It is skipped when src is this config or this
     * config is active. The mode reference is assigned, not duplicated, so pulse state changed
     * through either config is seen by both.
     */
    void copyStateFrom(DeviceConfig src) {
        if (src != this && !this.isActive()) {
            this.mode = src.mode;
            this.mainSwitch = false;
            this.running = src.running;
            this.spanTime = src.spanTime;
            this.tick = src.tick;
            this.surplus = src.surplus;
        }
    }

    public short getModeValue() {
        return (short)(hasNoMode() ? 0 : mode.getLevel());
    }

    PulseSequence getMode() {
        return mode;
    }

    /**
     * A narrowing cast keeps only the low 8 bits, so values above 127 wrap. This getter gives the
     * rest-phase countdown and getSurplusWhileOn the pulse-phase countdown; both are 0 when
     * inactive or when the countdown is spent.
     */
    byte getSurplusByte() {
        return (byte)(this.active && !this.running && this.surplus > 0 ? (byte)this.surplus : (byte)0);
    }

    /**
     * Returns mode.getRestTime(). Reading mode here without a null check relies on active implying
     * a mode.
     */
    byte getModeLevel() {
        return (byte)(this.active ? (byte)this.mode.getRestTime() : (byte)0);
    }

    byte getSurplusWhileOn() {
        return (byte)(this.active && this.running && this.surplus > 0 ? (byte)this.surplus : (byte)0);
    }

    byte getModeSurplus() {
        return (byte)(this.active ? (byte)this.mode.getDuration() : (byte)0);
    }

    @Keep
    public int getAction() {
        // Reports pause whenever running is false, which includes every state after
        // setActive(false).
        return !this.running ? FitnessService.ACTION_PAUSE : FitnessService.ACTION_PULSE;
    }

    @Keep
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    @Keep
    public int getGear() {
        return this.gear;
    }

    @Keep
    public int getIndex() {
        return this.index;
    }

    /**
     * Remaining session time is trainTime * 60 minus spanTime, floored at 0. Example: trainTime 5
     * and spanTime 250 give 50. Reaching 0 ends the session in tick, and the next setActive(true)
     * then restarts from the beginning.
     */
    @Keep
    public int getInvertedTime() {
        int invertedValue;
        if (this.hasNoMode()) {
            invertedValue = 0;
        } else {
            invertedValue = this.mode.getTrainTime() * 60 - this.spanTime;
        }
        if (invertedValue < 0)
            invertedValue = 0;
        return invertedValue;
    }

    @Keep
    public int getLimitSurplus(int type) {
        // type 1 selects primaryLimit; every other value selects secondaryLimit.
        return type == 1 ? this.primaryLimit : this.secondaryLimit;
    }

    @Keep
    public boolean getMainSwitch() {
        return this.mainSwitch;
    }

    @Keep
    public int getProtocol() {
        return this.protocol;
    }

    @Keep
    public int getSpanTime() {
        return spanTime;
    }

    @Keep
    public byte getStrength(int index) {
        return (byte)((index < 0 || index >= this.strengths.length) ? 0 : this.strengths[index]);
    }

    @Keep
    public byte getStrengthMax() {
        // Narrowed to byte, so a gear outside -128..127 wraps.
        return (byte)(this.gear == Integer.MIN_VALUE ? FitnessService.GEAR_DEFAULT : this.gear);
    }

    @Keep
    public int getSurplus() {
        int n10;
        if (this.surplus < 0) {
            n10 = 0;
        } else {
            n10 = this.surplus;
        }
        return n10;
    }

    @Keep
    public boolean getSwitch(int index) {
        return index >= 0 && index < this.switches.length && this.switches[index];
    }

    @Keep
    public String getVersion() {
        return this.version;
    }

    public short getModeParam() {
        return (short)(hasNoMode() ? 0 : mode.getFrequency());
    }

    /**
     * Returns 0 for a bad index or during rest. Without a mode, the raw strength is returned.
     * Otherwise the strength is scaled and rounded; e.g. strength 50 with factor 0.5 gives 25.
     */
    public byte getScaledStrength(int index) {
        if (index < 0 || index >= strengths.length || !running) {
            return 0;
        }
        if (hasNoMode()) {
            return strengths[index];
        }
        return (byte) Math.round(mode.getScaleFactor() * strengths[index]);
    }

    @Keep
    public boolean isActive() {
        return this.active;
    }

    @Keep
    public boolean isConnected() {
        return connected;
    }

    @Keep
    public boolean isLimited() {
        // True when the limit is enabled and either it is not running (before initLimit, or after
        // a disconnect) or either budget is spent. With the limit disabled, it never blocks.
        return this.limitEnabled && (!this.limitRunning || this.secondaryLimit <= 0 || this.primaryLimit <= 0);
    }

    /** 通道是否允许输出脉冲 */
    boolean canOutput(int idx) {
        // Every condition must hold: a channel in range, an active session, the main switch on,
        // the pulse phase, a strength above 0 and the channel switched on.
        return idx >= 0
                && idx < switches.length
                && isActive()
                && mainSwitch
                && running
                && getStrength(idx) > 0
                && getSwitch(idx);
    }

    /**
     * Every third sample averages the sum with integer division and maps it to a state. Above
     * LEVEL_2 is full, above LEVEL_1 is low, above LEVEL_0 is lower, and anything else is
     * depleted. Example: samples averaging 0x78 exceed LEVEL_1 but not LEVEL_2, so the state is
     * low. A status is posted only when the state changes.
     */
    void accumulatePower(int power) {
        int level;
        this.powerSum += power;
        if (++this.sampleCount >= 3) {
            power = this.powerSum / this.sampleCount;
            level = power > BatteryLevel.LEVEL_2 ? FitnessService.BATTERY_FULL : (power > BatteryLevel.LEVEL_1 ? FitnessService.BATTERY_LOW : (power > BatteryLevel.LEVEL_0 ? FitnessService.BATTERY_LOWER : FitnessService.BATTERY_DEPLETED));
            if (batteryLevel != level) {
                this.batteryLevel = level;
                FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
            }
            this.powerSum = 0;
            this.sampleCount = 0;
        }
    }

    /**
     * On connect, the battery level is preset to 3 until samples arrive. On disconnect the limit
     * stops, so isLimited refuses reactivation until initLimit runs again.
     */
    void setConnected(boolean bl2) {
        if (this.connected != bl2) {
            this.connected = bl2;
            if (this.connected) {
                this.batteryLevel = 3;
            } else {
                this.limitRunning = false;
            }
            FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
        }
    }

    /**
     * Strengths above the new maximum are lowered to it; raising the gear never raises a strength.
     */
    void setGear(int gear) {
        if (this.gear != gear) {
            this.gear = gear;
            byte maxLevel = getStrengthMax();
            // Clamp strengths to new gear
            for (int i = 0; i < strengths.length; i++) {
                if (strengths[i] > maxLevel) {
                    strengths[i] = maxLevel;
                }
            }
            FitnessService.getInstance().postGear(this.gear);
        }
    }

    /**
     * Refills today's budgets, only when the limit is enabled. The date is kept as a two-digit
     * year, a 1-based month and the day of the month. If the limit is not running, lim1 or lim2
     * outside 0..default is replaced by the default. Then the same month on another day gives
     * primary lim1 and secondary min(lim1, limitCap); the same day gives secondary min(lim2,
     * lim1); another month restores both defaults. Example: lim1 500, limitTimeMax 400, lim2 10,
     * same day gives primary 400 and secondary 10.
     */
    void initLimit(int year, int month, int day, int lim1, int lim2) {
        if (!this.limitEnabled) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar field 1 is YEAR, 2 is the zero-based MONTH and 5 is DAY_OF_MONTH.
        int nowYear = calendar.get(1) - 2000;
        int nowMonth = calendar.get(2 ) + 1;
        int nowDay = calendar.get(5);
        if (!this.limitRunning) {
            if (lim1 < 0 || lim1 > this.limitTimeMax) {
                lim1 = this.limitTimeMax;
            }

            if (lim2 < 0 || lim2 > this.limitCap) {
                lim2 = this.limitCap;
            }

            if (year == nowYear && month == nowMonth) {
                if (day != nowDay) {
                    this.primaryLimit = lim1;
                    if (lim1 < this.limitCap) {
                        this.secondaryLimit = lim1;
                    } else {
                        this.secondaryLimit = this.limitCap;
                    }
                } else {
                    this.primaryLimit = lim1;
                    this.secondaryLimit = lim2;
                    if (lim2 > lim1) {
                        this.secondaryLimit = lim1;
                    }
                }
            } else {
                this.primaryLimit = this.limitTimeMax;
                this.secondaryLimit = this.limitCap;
            }
            this.elapsed = 0;
            this.limitYear = nowYear;
            this.limitMonth = nowMonth;
            this.limitDay = nowDay;
            this.limitRunning = true;
        } else if (this.limitYear == nowYear && this.limitMonth == nowMonth) {
            if (this.limitDay != nowDay) {
                if (this.primaryLimit < this.limitCap) {
                    this.secondaryLimit = this.primaryLimit;
                } else {
                    this.secondaryLimit = this.limitCap;
                }
                this.limitDay = nowDay;
            }
        } else {
            this.primaryLimit = this.limitTimeMax;
            this.secondaryLimit = this.limitCap;
            this.limitYear = nowYear;
            this.limitMonth = nowMonth;
        }
    }

    void setVersion(String version) {
        // Posts a status when the stored version is empty or differs; an unchanged version posts
        // nothing.
        if (TextUtils.isEmpty(this.version) || !this.version.equals(version)) {
            this.version = version;
            FitnessService.getInstance().postStatus(this.connected, this.batteryLevel);
        }
    }

    @Keep
    public void setActive(boolean bl2) {
        // Activation needs a mode, and it is silently refused while isLimited() is true.
        // Deactivation has neither check.
        if (hasNoMode() && bl2) {
            throw new NullPointerException("Please setMode() first.");
        }
        if (bl2 && isLimited()) {
            return;
        }
        if (this.active != bl2) {
            this.active = bl2;
            if (this.active) {
                // A fresh session starts when nothing has been played or no time is left;
                // otherwise advance() resumes playback.
                if (this.spanTime == 0 || getInvertedTime() <= 0) {
                    restart(true);
                } else {
                    advance();
                }
            } else {
                running = false;
                cooldown = 10;
                pendingStep = 0;
            }
            mainSwitch = this.active && running;
            syncImmediate();
            // 0 means pulsing and 1 means paused, the same values tick posts on phase changes.
            FitnessService.getInstance().postAction(this.active && running ? 0 : 1);
            FitnessService.getInstance().postActive(this.active);
        }
    }

    @Keep
    public void setLimitEnabled(boolean zEnabled) {
        // Ignored under protocol 161, which keeps the limit off.
        if (this.protocol != 161) {
            this.limitEnabled = zEnabled;
        }
    }

    @Keep
    public void setLimitTime(int max, int cap) {
        // Changes only the defaults; budgets already set stay as they are until initLimit refills
        // them.
        this.limitTimeMax = max;
        this.limitCap = cap;
    }

    @Keep
    public void setMode(@NonNull PulseSequence mode) {
        // A new mode always restarts from the beginning and clears spanTime, even in mid-session.
        this.mode = mode;
        restart(true);
    }

    @Keep
    public void setProtocol(int protocol) {
        this.protocol = protocol;
        if (this.protocol == 161) {
            this.limitEnabled = false;
        }
    }

    @Keep
    public void setStrength(int index, byte value) {
        // An index out of range or a value outside 0..100 is ignored without an error.
        if (index >= 0 && index < strengths.length && value >= 0
                && value <= 100) {
            strengths[index] = value;
        }
    }

    @Keep
    public void setSwitch(int index, boolean value) {
        if (index >= 0 && index < switches.length && switches[index] != value) {
            switches[index] = value;
        }
    }

    @Keep
    public void syncImmediate() {
        FitnessService.getInstance().sendConfig();
    }

    /**
     * Each call is one sub-step, and every 10 calls form a window. When inactive, the main switch
     * is cleared. When disconnected, the call returns before the counter moves, so playback holds
     * its place.
     */
    void tick() {
        int tenModuloFive, tenModulo, modFive;
        int currentSurplus;
        boolean firstTick, wasRunning;
        if (!isActive()) {
            this.mainSwitch = false;
            return;
        }
        if (!this.isConnected()) return;

        // modFive marks mid-window and tenModulo a window start; the first call (tick 0) opens a
        // window without counting one.
        modFive = this.tick % 10 == 5 ? 1 : 0;
        tenModulo = this.tick % 10 == 0 ? 1 : 0;
        firstTick = this.tick == 0;
        wasRunning = !firstTick && tenModulo != 0;

        // At each window start after the first, the session stops if limited. It also stops, after
        // settling partial usage, if the train time is used up. Otherwise usage is charged and one
        // more window is counted.
        if (wasRunning) {
            if (this.isLimited()) {
                setActive(false);
                return;
            }
            if (this.getInvertedTime() <= 0) {
                settleLimit(true);
                setActive(false);
                return;
            }
            tickLimit();
            ++this.spanTime;
        }
        // Turns output on at the first call, or when running is true but the switch was left off,
        // e.g. after advance().
        if (firstTick || this.running && !this.mainSwitch) {
            this.mainSwitch = true;
            FitnessService.getInstance().postAction(0);
        }
        // A rest time of 0 means continuous pulsing. surplus counts down once per window, and when
        // it is already 0 at a window start the next pulse loads with its duration.
        currentSurplus = mode.getRestTime();
        if (currentSurplus == 0) {
            this.running = true;
            this.mainSwitch = true;
            if (!firstTick && tenModulo != 0) {
                tenModuloFive = this.surplus;
                if (tenModuloFive <= 0) {
                    mode.advancePulse();
                    this.surplus = mode.getDuration();
                } else {
                    this.surplus = tenModuloFive - 1;
                }
            } else if (modFive != 0 && this.surplus == 1) {
                this.surplus = 0;
            }
            ++this.tick;
            mode.tick();
            return;
        }
        // Alternating phases. Example with duration 3: surplus is 3 at tick 0, 2 at tick 10, 1 at
        // tick 20 and 0 at tick 25. At tick 30 the phase switches to rest, surplus loads the rest
        // time and action 1 is posted.
        if (this.running) {
            if (modFive != 0) {
                if (this.surplus == 1) {
                    this.surplus = 0;
                }
            } else if (tenModulo != 0) {
                tenModuloFive = this.surplus;
                if (tenModuloFive <= 0) {
                    this.running = false;
                    this.mainSwitch = false;
                    this.surplus = mode.getRestTime();
                    FitnessService.getInstance().postAction(1);
                } else if (!firstTick) {
                    this.surplus = tenModuloFive - 1;
                }
            }
        } else if (modFive != 0) {
            if (this.surplus == 1) {
                this.surplus = 0;
            }
        } else if (tenModulo != 0) {
            tenModuloFive = this.surplus;
            if (tenModuloFive <= 0) {

                this.running = true;
                this.mainSwitch = true;
                mode.advancePulse();
                this.surplus = mode.getDuration();
                FitnessService.getInstance().postAction(0);
            } else if (!firstTick) {
                this.surplus = tenModuloFive - 1;
            }
        }
        // In both phases, the counter and the mode's own tick advance once per call.
        ++this.tick;
        mode.tick();
    }
}
