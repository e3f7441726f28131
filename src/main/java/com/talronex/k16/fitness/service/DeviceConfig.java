/*
 * Holds the live state of one device and runs its pulse and pause timer. While the device is
 * active and connected, each call to tick advances a phase counter. From phase 2 on, every second
 * tick counts training time, charges the usage budgets and steps the remaining pulse or pause
 * count. setMode must come before setActive(true). Budgets are opened by updateLimitDate, drained
 * through tickLimitMinute and settleLimits, and closed on disconnect. Changes are reported through
 * FitnessService post methods, and sendConfig pushes the state to the device.
 */
package com.talronex.k16.fitness.service;

import androidx.annotation.NonNull;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.talronex.k16.fitness.config.BatteryLevel;

import java.util.Calendar;
import java.util.Date;

public class DeviceConfig {
    private boolean active;
    private boolean mainSwitch;
    boolean hexChecksum;

    private int elapsedTime;
    /**
     * Counts ticks since the last pulse reset. Phase 0 is the first tick, odd values are half
     * steps, and even values from 2 on are counting ticks.
     */
    private int phase;
    /**
     * Counting ticks left in the current pulse or pause.
     */
    private int remaining;
    private boolean pulseOn;

    private boolean connected;

    private DeviceMode mode;
    private int batteryLevel;
    /**
     * Running sum and count of raw battery readings. onBatteryReading clears both after every
     * fifth reading.
     */
    int batterySum;
    int batterySamples;

    private String version;
    private int protocol;

    private boolean limitActive;
    private boolean limitEnabled;
    private int limitYear;
    private int limitMonth;
    private int limitDay;
    private int limitDefault;
    /**
     * There are two budgets. limitSecondsLeft resets only when the month changes. limitMinutesLeft
     * refills on a new day up to limitMax, never above limitSecondsLeft. Both shrink by the same
     * amounts. limitTicks counts ticks not yet charged.
     */
    private int limitSecondsLeft;
    private int limitMax;
    private int limitMinutesLeft;
    private int limitTicks;

    private int disconnectTicks;

    int secondsSinceStatus;
    int stopCountdown;
    int stopElapsed;

    private final int index;
    /**
     * Integer.MIN_VALUE means no gear has been set, and getStrengthMax then falls back to
     * FitnessService.GEAR_DEFAULT.
     */
    private int gear;
    private final boolean[] switches;
    private final byte[] strengths;

    DeviceConfig(int idx) {
        this.active = false;
        this.mainSwitch = false;
        this.hexChecksum = false;
        this.elapsedTime = 0;
        this.phase = 0;
        this.remaining = 0;
        this.pulseOn = true;
        this.connected = false;
        this.batteryLevel = 0;
        this.batterySum = 0;
        this.batterySamples = 0;
        this.protocol = 1;
        this.limitActive = false;
        this.limitEnabled = false;
        this.limitYear = 0;
        this.limitMonth = 0;
        this.limitDay = 0;
        this.limitDefault = 400;
        this.limitSecondsLeft = 0;
        this.limitMax = 40;
        this.limitMinutesLeft = 0;
        this.limitTicks = 0;
        this.disconnectTicks = 0;
        this.secondsSinceStatus = 0;
        this.stopCountdown = 0;
        this.stopElapsed = 0;
        this.gear = Integer.MIN_VALUE;
        this.index = idx;
        this.switches = new boolean[10];
        this.strengths = new byte[10];
        // Every channel starts switched on with strength 0.
        for (int i = 0; i < 10; i++) {
            this.switches[i] = true;
            this.strengths[i] = 0;
        }
    }

    private boolean hasNoMode() {
        return this.mode == null;
    }

    /**
     * Returns the timer to the start of a pulse. Phase 0 makes the next tick turn the output on,
     * and remaining gets the pulse time (0 without a mode). It also clears elapsedTime, which
     * restarts the training countdown.
     */
    private void resetPulse() {
        this.mainSwitch = false;
        this.pulseOn = true;
        this.elapsedTime = 0;
        this.phase = 0;
        this.remaining = !hasNoMode() ? getMode().getPulseTime() : 0;
    }

    /**
     * Same as resetPulse but keeps elapsedTime, so setActive can resume a partly finished session.
     */
    private void resetPulseKeepElapsed() {
        this.mainSwitch = false;
        this.pulseOn = true;
        this.phase = 0;
        this.remaining = !hasNoMode() ? getMode().getPulseTime() : 0;
    }

    /**
     * With settleTicks, leftover ticks are charged as whole minutes, rounding up only past 30. For
     * example, 95 ticks give 1 plus 1 for the remainder of 35, so 2 comes off both budgets, while
     * 90 ticks give 1. A result of 0 returns before sending and keeps the ticks. Otherwise the
     * budgets are sent through sendLimit while the session is open.
     */
    private void settleLimits(boolean settleTicks) {
        if (settleTicks) {
            // round the collected ticks to whole minutes
            int leftMinutes = (this.limitTicks / 60) + (((this.limitTicks % 60) > 30 ? 1 : 0));
            if (leftMinutes == 0) return;
            this.limitSecondsLeft -= leftMinutes;
            this.limitMinutesLeft -= leftMinutes;
            if (this.limitSecondsLeft < 0)
                this.limitSecondsLeft = 0;
            if (this.limitMinutesLeft < 0)
                this.limitMinutesLeft = 0;
            this.limitTicks = 0;
        }
        if (!this.limitActive) return;
        FitnessService.getInstance().sendLimit();
    }

    /**
     * Counts consecutive calls made while disconnected with limits enabled. After 180 such calls
     * it closes the session, so updateLimitDate must open it again. Any call made while connected
     * restarts the count.
     */
    private void checkDisconnectTimeout() {
        if (!this.limitEnabled) return;
        if (this.connected) {
            this.disconnectTicks = 0;
            return;
        }
        this.disconnectTicks += 1;
        if (this.disconnectTicks >= 180) {
            this.limitActive = false;
            this.disconnectTicks = 0;
        }
    }

    /**
     * Charges 3 from both budgets once 180 ticks have piled up, or earlier once the ticks reach
     * limitMinutesLeft times 60. For example, with 2 left the charge comes at 120 ticks and clamps
     * both budgets to 0. The new values are then sent.
     */
    private void tickLimitMinute() {
        if (!this.limitEnabled) return;
        this.limitTicks += 1;
        if (this.limitTicks < 180 && this.limitTicks < this.limitMinutesLeft * 60) return;
        this.limitSecondsLeft -= 3;
        this.limitMinutesLeft -= 3;
        if (this.limitSecondsLeft < 0)
            this.limitSecondsLeft = 0;
        if (this.limitMinutesLeft < 0)
            this.limitMinutesLeft = 0;
        this.limitTicks = 0;
        settleLimits(false);
    }

    /**
     * Copies the mode and timer position unless the source is this object or this config is
     * running. The mode reference is shared, so setter calls on it affect both configs. mainSwitch
     * stays off until tick turns it on.
     */
    void copyStateFrom(DeviceConfig src) {
        if (src == this || isActive()) return;
        this.mode = src.mode;
        this.mainSwitch = false;
        this.pulseOn = src.pulseOn;
        this.elapsedTime = src.elapsedTime;
        this.phase = src.phase;
        this.remaining = src.remaining;
    }

    /**
     * These four byte getters return 0 while inactive. The two remaining-time getters also return
     * 0 during the other half of the cycle.
     */
    byte getPauseRemaining() {
        if (this.active && !this.pulseOn && this.remaining > 0) {
            return (byte) this.remaining;
        }
        return 0;
    }

    byte getPauseTimeByte() {
        if (this.active) {
            return (byte) getMode().getPauseTime();
        }
        return 0;
    }

    byte getPulseRemaining() {
        if (this.active && this.pulseOn && this.remaining > 0) {
            return (byte) this.remaining;
        }
        return 0;
    }

    byte getPulseTimeByte() {
        if (this.active) {
            return (byte) getMode().getPulseTime();
        }
        return 0;
    }

    /**
     * Returns 0 during a pulse and 1 during a pause or after setActive(false), which clears
     * pulseOn.
     */
    @Keep
    public int getAction() {
        return this.pulseOn ? 0 : 1;
    }

    @Keep
    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    @Keep
    public short getFrequency() {
        return (short) (hasNoMode() ? 0 : getMode().getFrequency());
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
     * Train time times 60 minus the counted ticks, floored at 0. For example, train time 20 with
     * 100 counted ticks gives 1100. tick ends the session when this reaches 0.
     */
    @Keep
    public int getInvertedTime() {
        int mEndTime = hasNoMode() ? 0 : (getMode().getTrainTime() * 60) - this.elapsedTime;
        if (mEndTime < 0) {
            return 0;
        }
        return mEndTime;
    }

    /**
     * Type 1 selects the budget that resets monthly; any other type selects the daily one.
     */
    @Keep
    public int getLimitSurplus(int type) {
        return type == 1 ? this.limitSecondsLeft : this.limitMinutesLeft;
    }

    @Keep
    public boolean getMainSwitch() {
        return this.mainSwitch;
    }

    @Keep
    public DeviceMode getMode() {
        return this.mode;
    }

    @Keep
    public int getProtocol() {
        return this.protocol;
    }

    @Keep
    public short getPulseWidth() {
        return (short) (hasNoMode() ? 0 : getMode().getPulseWidth());
    }

    @Keep
    public byte getStrength(int i) {
        if (i < 0 || i >= this.strengths.length) return 0;
        return this.strengths[i];
    }

    @Keep
    public byte getStrengthMax() {
        return (byte) (this.gear == Integer.MIN_VALUE ? FitnessService.GEAR_DEFAULT : this.gear);
    }

    @Keep
    public int getSurplus() {
        if (this.remaining < 0) return 0;
        return this.remaining;
    }

    @Keep
    public boolean getSwitch(int i) {
        return i >= 0 && i < this.switches.length && this.switches[i];
    }

    /**
     * A channel outputs only when all of these hold: the device is active, the main switch is on,
     * a pulse (not a pause) is running, its strength is above 0 and its own switch is on.
     */
    @Keep
    boolean getSwitchEx(int i) {
        if (i < 0 || i >= this.switches.length || !isActive() || !getMainSwitch() || !this.pulseOn || getStrength(i) <= 0) {
            return false;
        }
        return getSwitch(i);
    }

    @Keep
    public String getVersion() {
        return this.version;
    }

    @Keep
    public boolean isActive() {
        return this.active;
    }

    @Keep
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * With limits enabled, the device is limited until updateLimitDate opens a session, and again
     * once either budget reaches 0. With limits disabled it is never limited. Both setActive(true)
     * and tick check this.
     */
    @Keep
    public boolean isLimited() {
        return this.limitEnabled && (!this.limitActive || this.limitMinutesLeft <= 0 || this.limitSecondsLeft <= 0);
    }

    /**
     * For example, five readings averaging 121 exceed LEVEL_1 but not LEVEL_2, giving level 2. A
     * status event is posted only when the level changes.
     */
    void onBatteryReading(int raw) {
        // average five readings before mapping them to a level
        this.batterySum += raw;
        int samples = this.batterySamples + 1;
        this.batterySamples = samples;
        if (samples < 5) return;
        int avg = this.batterySum / samples;
        int newLevel = avg > BatteryLevel.LEVEL_2 ? 3 : avg > BatteryLevel.LEVEL_1 ? 2 : avg > BatteryLevel.LEVEL_0 ? 1 : 0;
        if (this.batteryLevel != newLevel) {
            this.batteryLevel = newLevel;
            FitnessService.getInstance().postStatusChanged(this.index, this.connected, this.batteryLevel);
        }
        this.batterySum = 0;
        this.batterySamples = 0;
    }

    /**
     * Connecting assumes level 3 until five readings have been averaged. Disconnecting closes the
     * session, so with limits enabled the device stays limited until updateLimitDate runs again.
     * The status event is posted only on an actual change.
     */
    void setConnected(boolean isConnected) {
        if (this.connected != isConnected) {
            this.connected = isConnected;
            if (isConnected) {
                this.batteryLevel = 3;
            } else {
                this.limitActive = false;
            }
            FitnessService.getInstance().postStatusChanged(this.index, this.connected, this.batteryLevel);
        }
    }

    /**
     * Existing strengths above the new cap are lowered to it. setStrength itself checks only the
     * range 0 to 100.
     */
    void setGear(int newGear) {
        if (this.gear != newGear) {
            this.gear = newGear;
            int limit = getStrengthMax();
            for (int i = 0; i < 10; i++) {
                if (this.strengths[i] > limit) {
                    this.strengths[i] = (byte) limit;
                }
            }
            FitnessService.getInstance().postGearChanged(this.index, this.gear);
        }
    }

    /**
     * When no session is open, requested values below 0 or above limitDefault and limitMax are
     * replaced by those caps. Then the reported date decides: same month and day keeps both
     * values; same month but another day keeps the monthly value and refills the daily one to
     * limitMax, capped by the monthly one; another month takes both defaults. For example, with
     * defaults 400 and 40, same month, another day and a request of 30 gives 30 and 30. The
     * session then opens, stamped with today's date, where the year counts from 2000.
     */
    void updateLimitDate(int year, int month, int day, int limitSeconds_n, int limitMinutes_n) {
        if (!this.limitEnabled) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int curYear = cal.get(Calendar.YEAR)-2000;
        int curMonth = cal.get(Calendar.MONTH) + 1;
        int curDay = cal.get(Calendar.DAY_OF_MONTH);
        if (!this.limitActive) {
            int seconds = (limitSeconds_n < 0 || limitSeconds_n > this.limitDefault) ? this.limitDefault : limitSeconds_n;
            int minutes = (limitMinutes_n < 0 || limitMinutes_n > this.limitMax) ? this.limitMax : limitMinutes_n;
            if (year == curYear && month == curMonth) {
                if (day != curDay) {
                    this.limitSecondsLeft = seconds;
                    if (seconds < this.limitMax) {
                        this.limitMinutesLeft = seconds;
                    } else {
                        this.limitMinutesLeft = this.limitMax;
                    }
                } else {
                    this.limitSecondsLeft = seconds;
                    this.limitMinutesLeft = minutes;
                    if (minutes > seconds) {
                        this.limitMinutesLeft = seconds;
                    }
                }
            } else {
                this.limitSecondsLeft = this.limitDefault;
                this.limitMinutesLeft = this.limitMax;
            }
            this.limitTicks = 0;
            this.limitYear = curYear;
            this.limitMonth = curMonth;
            this.limitDay = curDay;
            this.limitActive = true;
            return;
        }
        // With a session already open, the requested values are ignored. Only a change of month,
        // or of day, since the stamp refills the budgets.
        if (this.limitYear != curYear || this.limitMonth != curMonth) {
            this.limitSecondsLeft = this.limitDefault;
            this.limitMinutesLeft = this.limitMax;
            this.limitYear = curYear;
            this.limitMonth = curMonth;
            return;
        }
        if (this.limitDay != curDay) {
            if (this.limitSecondsLeft < this.limitMax) {
                this.limitMinutesLeft = this.limitSecondsLeft;
            } else {
                this.limitMinutesLeft = this.limitMax;
            }
            this.limitDay = curDay;
        }
    }

    void setVersion(String version) {
        // Posts a status event when the version changes or when none was stored yet.
        if (TextUtils.isEmpty(this.version) || !this.version.equals(version)) {
            this.version = version;
            FitnessService.getInstance().postStatusChanged(this.index, this.connected, this.batteryLevel);
        }
    }

    void tick() {
        boolean phase2 = true;

        // When inactive, keep the output off. When disconnected, freeze everything, including
        // elapsed time and limits.
        if (!isActive()) {
            this.mainSwitch = false;
            return;
        }
        if (!isConnected()) return;

        // phase1 marks odd half-step ticks, and phase2 marks the first tick after a reset. Only
        // even ticks from 2 on count time.
        boolean phase1 = this.phase % 2 > 0;
        if (this.phase != 0) {
            phase2 = false;
        }
        // On a counting tick, stop if limited, or if the training time is used up (after charging
        // the leftover limit ticks). Otherwise charge the tick and count it.
        if (!phase2 && !phase1) {
            if (isLimited()) {
                setActive(false);
                return;
            }
            if (getInvertedTime() <= 0) {
                settleLimits(true);
                setActive(false);
                return;
            } else {
                tickLimitMinute();
                this.elapsedTime++;
            }
        }
        // Turn the output on at the first tick, or when a pulse is running but the main switch was
        // cleared, as copyStateFrom does.
        if (phase2 || (this.pulseOn && !this.mainSwitch)) {
            this.mainSwitch = true;
            FitnessService.getInstance().postActionChanged(this.index, 0);
        }
        DeviceMode mMode = getMode();
        // Clamps remaining if the mode was shortened mid-cycle: for example, when the pulse time
        // drops to 5 while 8 remain, remaining becomes 5.
        int mRemaining = this.pulseOn ? mMode.getPulseTime() : mMode.getPauseTime();
        if (this.remaining > mRemaining) {
            this.remaining = mRemaining;
        }
        // With a pause time of 0, stay in the pulse and reload remaining when it runs out, never
        // switching to a pause.
        if (mMode.getPauseTime() == 0) {
            this.pulseOn = true;
            this.mainSwitch = true;
            if (!phase2 && !phase1) {
                if (this.remaining <= 0) {
                    this.remaining = mMode.getPulseTime();
                } else {
                    this.remaining--;
                }
            }
            this.phase++;
            return;
        }
        if (this.pulseOn) {
            // On an odd tick, a final 1 drops to 0, so the next counting tick flips the phase. For
            // example, with pulse time 2, ticks 0 and 1 hold 2, tick 2 makes it 1, tick 3 makes it
            // 0, and tick 4 starts the pause.
            if (phase1) {
                if (this.remaining == 1) {
                    this.remaining = 0;
                }
            } else if (this.remaining <= 0) {
                this.pulseOn = false;
                this.mainSwitch = false;
                this.remaining = mMode.getPauseTime();
                FitnessService.getInstance().postActionChanged(this.index, 1);
            } else if (!phase2) {
                this.remaining--;
            }
        } else if (phase1) {
            if (this.remaining == 1) {
                this.remaining = 0;
            }
        } else if (this.remaining <= 0) {
            this.pulseOn = true;
            this.mainSwitch = true;
            this.remaining = mMode.getPulseTime();
            FitnessService.getInstance().postActionChanged(this.index, 0);
        } else if (!phase2) {
            this.remaining--;
        }
        this.phase++;
    }

    /**
     * Starting needs a mode, or a NullPointerException is thrown, and is ignored while limited. A
     * start resumes with the kept elapsed time if training time remains; otherwise it restarts
     * from zero. A stop ends the pulse, sets stopCountdown to 10 and clears stopElapsed. The
     * config is then sent before the action and active events are posted. Calling with the current
     * value does nothing.
     */
    @Keep
    public void setActive(boolean z) {
        if (hasNoMode() && z) {
            throw new NullPointerException("Please setMode() first.");
        }
        if (z && isLimited()) return;
        if (this.active != z) {
            this.active = z;
            if (this.active) {
                if (this.elapsedTime != 0 && getInvertedTime() > 0) {
                    resetPulseKeepElapsed();
                } else {
                    resetPulse();
                }
            } else {
                this.pulseOn = false;
                this.stopCountdown = 10;
                this.stopElapsed = 0;
            }
            this.mainSwitch = z && this.pulseOn;
            syncImmediate();
            FitnessService.getInstance().postActionChanged(this.index, (!this.active || !this.pulseOn) ? 1 : 0);
            FitnessService.getInstance().postActiveChanged(this.index, this.active);
        }
    }

    @Keep
    public void setLimitEnabled(boolean enabled) {
        this.limitEnabled = enabled;
    }

    @Keep
    public void setLimitTime(int limitDefault, int limitMax) {
        this.limitDefault = limitDefault;
        this.limitMax = limitMax;
    }

    @Keep
    public void setMode(@NonNull DeviceMode deviceMode) {
        setMode(deviceMode, true);
    }

    @Keep
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    @Keep
    public void setStrength(int index, byte strength) {
        if (index < 0 || index >= this.strengths.length) return;
        if (strength < 0 || strength > 100) return;
        this.strengths[index] = strength;
    }

    /**
     * Only a running output is resent at once. Otherwise the change waits for the next config
     * send.
     */
    @Keep
    public void setSwitch(int index, boolean switchOn) {
        if (index < 0 || index >= this.switches.length) return;
        if (this.switches[index] != switchOn) {
            this.switches[index] = switchOn;
            if (isActive() && getMainSwitch()) {
                syncImmediate();
            }
        }
    }

    @Keep
    public void syncImmediate() {
        FitnessService.getInstance().sendConfig();
    }

    /**
     * With resetPulse, the timer and elapsed time restart but active is left as is, so a running
     * session continues with the new mode from the start of a pulse.
     */
    @Keep
    public void setMode(@NonNull DeviceMode deviceMode, boolean resetPulse) {
        this.mode = deviceMode;
        if (resetPulse) {
            resetPulse();
        }
    }
}
