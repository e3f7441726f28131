/*
 * Holds the state of one device: ten strength values and on/off switches, battery level, name,
 * version, and a PulseSequencer that drives alternating pulse and rest phases. FitnessService's
 * 250 ms timer calls tick(), which counts elapsed seconds and runs the phase countdown kept in
 * surplus. setActive starts, resumes or stops a session, and setMode must come before
 * setActive(true), which otherwise throws. Status responses flow in through setConnected,
 * accumulateSample, setLevel, setVersion, increaseStrength and decreaseStrength. Changes to these
 * values are posted to listeners through the FitnessService singleton.
 */
package com.talronex.k22.fitness.service;

import androidx.annotation.NonNull;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.talronex.k22.fitness.config.BatteryLevel;

import app.config.Defaults;

public class DeviceConfig {
    /**
     * Fixed at construction; FitnessService always creates index 0.
     */
    private final int index;

    /**
     * True while a session runs; only setActive changes it, and while it is false tick only clears
     * mainSwitch.
     */
    private boolean active = false;
    /**
     * Output-on flag; isOutputOn returns true whenever it is set, whatever the sequencer reports.
     */
    private boolean mainSwitch = false;
    /**
     * Copied by FitnessService from each valid status packet and echoed into outgoing data
     * packets.
     */
    boolean splitChecksum = false;
    /**
     * Seconds elapsed in the session, compared with the sequencer's total time times 60 in
     * getInvertedTime.
     */
    private int spanTime = 0;
    /**
     * Count of 250 ms ticks since the last restart; tick uses it modulo 4 to find the position
     * within a second.
     */
    private int tickIndex = 0;
    /**
     * Seconds left in the current pulse or rest phase; pulsing decides which of the two it counts.
     */
    private int surplus = 0;
    /**
     * True in the pulse phase, false in the rest phase; getAction reports 1 when false.
     */
    private boolean pulsing = true;
    private boolean connected = false;
    private int batteryLevel = FitnessService.BATTERY_FULL;
    private int level = 1;
    private String deviceName;
    private String version;

    /**
     * Battery readings gathered by accumulateSample and averaged every three;
     * FitnessService.checkTimeout also clears them on a timeout.
     */
    int sampleSum = 0;
    int sampleCount = 0;

    /**
     * Null until setMode; code that uses it either checks hasNoMode or relies on active, which
     * setActive only allows with a sequencer.
     */
    private PulseSequencer sequencer;
    /**
     * Strength per position, kept within 0..Defaults.defaultSize by setStrength and
     * increaseStrength.
     */
    private final byte[] strengths;
    private final boolean[] switches;

    /**
     * FitnessService compares this with each status packet's protocol byte and drops responses
     * that differ.
     */
    private int protocol = 4;

    /**
     * Incremented each second by FitnessService.checkTimeout and zeroed by each valid status;
     * reaching 5 marks the device disconnected.
     */
    int timeoutCounter = 0;
    /**
     * Set to 10 on deactivation; onTick then sends one config per tick until it reaches 0, after
     * which idleCounter allows one send every 12 ticks.
     */
    int pendingSends = 0;
    int idleCounter = 0;

    /**
     * All ten switches start on and all strengths start at zero.
     */
    DeviceConfig(int index) {
        this.index = index;
        this.switches = new boolean[10];
        this.strengths = new byte[10];
        for (int i = 0; i < 10; i++) {
            this.switches[i] = true;
            this.strengths[i] = 0;
        }
    }

    private boolean hasNoMode() {
        return sequencer == null;
    }

    /**
     * Starts the phase cycle over in the pulse phase at tick 0, with surplus reloaded from the
     * reset sequencer's step duration, or 0 without one. cleanSpan also zeroes spanTime, so
     * getInvertedTime again returns the full session time.
     */
    private void restart(boolean cleanSpan) {
        this.mainSwitch = false;
        this.pulsing = true;
        this.tickIndex = 0;

        if (cleanSpan) this.spanTime = 0;

        if (hasNoMode()) {
            this.surplus = 0;
        } else {
            this.sequencer.reset();
            this.surplus = this.sequencer.getStepDuration();
        }
    }

    /**
     * Continues an interrupted session without zeroing spanTime, and needs a sequencer because it
     * is dereferenced first. If the current step is scaled, the seconds the sequencer reports as
     * elapsed are taken off spanTime, adding them back to the remaining time, and the phase
     * restarts at a full step duration; otherwise the tick position and surplus are kept.
     */
    private void resume() {
        this.mainSwitch = false;
        this.pulsing = true;

        if (this.sequencer.isCurrentScaled()) {
            this.tickIndex = 0;
            if (hasNoMode()) {
                this.surplus = 0;
            } else {
                this.spanTime -= this.sequencer.getElapsedSeconds();
                this.sequencer.applyRaiseSlowly();
                this.surplus = this.sequencer.getStepDuration();
            }
        } else {
            this.sequencer.applyRaiseSlowly();
        }

        this.sequencer.resetUnits();
    }

    /**
     * Sends the raw bytes as a data packet in mode 2 with the current protocol and checksum form.
     */
    public void sendCustomData(byte[] packetData) {
        FitnessService.getInstance().sendCommand(2, packetData);
    }

    /**
     * Takes over another config's sequencer and phase position, skipped when both are the same
     * object or this one is already active. The sequencer reference is shared, not copied.
     * mainSwitch stays off, so once active, the next tick in a pulse phase turns it on and posts
     * ACTION_PULSE.
     */
    void copyStateFrom(DeviceConfig prev) {
        if (prev == this || isActive()) {
            return;
        }
        this.sequencer = prev.sequencer;
        this.mainSwitch = false;
        this.pulsing = prev.pulsing;
        this.spanTime = prev.spanTime;
        this.tickIndex = prev.tickIndex;
        this.surplus = prev.surplus;
    }

    /**
     * The sequencer's current target narrowed to a short, or 0 without a sequencer.
     */
    public short getModeCode() {
        if (hasNoMode()) {
            return 0;
        }
        return (short) this.sequencer.getCurrentTarget();
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public int getLevel() {
        return this.level;
    }

    boolean isOutputOn() {
        if (this.mainSwitch) {
            return true;
        }
        return this.active && this.sequencer.hasActiveUnit();
    }

    PulseSequencer getMode() {
        return this.sequencer;
    }

    /**
     * Seconds left in the rest phase while active, otherwise 0.
     */
    byte getRemainingPulse() {
        if (this.active && !this.pulsing && this.surplus > 0) {
            return (byte)this.surplus;
        }
        return 0;
    }

    @Keep public int getAction() {
        return (!this.pulsing) ? 1 : 0;
    }

    @Keep public int getBatteryLevel() {
        return this.batteryLevel;
    }

    @Keep public int getIndex() {
        return this.index;
    }

    /**
     * Example: a total time of 20 gives 1200 seconds, and spanTime 1195 leaves 5. spanTime 1210
     * would give -10, which is clamped to 0.
     */
    @Keep public int getInvertedTime() {
        int remain = 0;

        if (!hasNoMode()) {
            remain = this.sequencer.getTotalTime() * 60 - this.spanTime;
        }
        return (remain >= 0) ? remain : 0;
    }

    @Keep public boolean getMainSwitch() {
        return this.mainSwitch;
    }

    @Keep public int getProtocol() {
        return this.protocol;
    }

    @Keep public int getSpanTime() {
        return this.spanTime;
    }

    /**
     * Positions outside 0..9 read as 0.
     */
    @Keep public byte getStrength(int position) {
        return (position >= 0 && position < this.strengths.length) ? this.strengths[position] : 0;
    }

    /**
     * Negative countdowns are reported as 0.
     */
    @Keep public int getSurplus() {
        return (this.surplus < 0) ? 0 : this.surplus;
    }

    @Keep public boolean getSwitch(int position) {
        return (position >= 0 && position < this.switches.length && this.switches[position]);
    }

    @Keep public String getVersion() {
        return this.version;
    }

    /**
     * The sequencer's rest time while active, otherwise 0.
     */
    byte getModeTimeout() {
        return this.active ? (byte)this.sequencer.getRestTime() : (byte)0;
    }

    /**
     * Seconds left in the pulse phase while active, otherwise 0.
     */
    byte getPauseRemaining() {
        return (this.active && this.pulsing && this.surplus > 0) ? (byte)this.surplus : (byte)0;
    }

    @Keep public boolean isActive() {
        return this.active;
    }

    @Keep public boolean isConnected() {
        return this.connected;
    }

    byte getModeDuration() {
        return this.active ? (byte)this.sequencer.getStepDuration() : (byte)0;
    }

    /**
     * Pulse width of the sequencer unit at the position; 0 without a sequencer or without a unit
     * there.
     */
    public int getUnitValue(int position) {
        int value = 0;
        if (hasNoMode()) {
            return 0;
        }
        TrainingUnit unit = this.sequencer.getUnit(position);
        if (unit != null) {
            value = unit.getPulseWidth();
        }
        return value;
    }

    /**
     * Joins only positions 0 to 3, for example "12-0-5-0".
     */
    public String getStrengthText() {
        return String.valueOf(getOutputStrength(0))
            + "-" + String.valueOf(getOutputStrength(1))
            + "-" + String.valueOf(getOutputStrength(2))
            + "-" + String.valueOf(getOutputStrength(3));
    }

    /**
     * Without a sequencer the stored strength is returned as is. With one, a missing unit gives 0,
     * a ready unit that is not firing gives 0, and a unit that is not ready gives 0 during rest.
     * Otherwise the sequencer's intensity times the unit's wave value for the stored strength is
     * rounded: intensity 0.5 and wave value 13 give 6.5, which becomes 7.
     */
    public byte getOutputStrength(int index) {
        if (index < 0 || index >= this.strengths.length) {
            return 0;
        }
        if (hasNoMode()) {
            return this.strengths[index];
        }
        TrainingUnit unit = this.sequencer.getUnit(index);
        if (unit == null) {
            return 0;
        }
        if (!unit.isReady() || !unit.isFiring()) {
            if (unit.isReady() || !this.pulsing) {
                return 0;
            }
        }
        return (byte)Math.round(this.sequencer.getIntensity() * unit.getWaveValue(this.strengths[index]));
    }

    /**
     * False for an out-of-range index, an inactive device, zero strength or a missing unit. A
     * ready unit then follows its own firing state, and any other unit needs mainSwitch on in the
     * pulse phase; both cases also need the position's switch on.
     */
    boolean isOutputEnabled(int index) {
        if (index < 0 || index >= this.switches.length || !isActive() || getStrength(index) <= 0) {
            return false;
        }

        TrainingUnit unit = this.sequencer.getUnit(index);
        if (unit == null) {
            return false;
        }

        if (unit.isReady()) {
            return unit.isFiring() && getSwitch(index);
        }
        return this.mainSwitch && this.pulsing && getSwitch(index);
    }

    /**
     * Sends a data packet in mode 1 with no payload.
     */
    public void requestStatus() {
        FitnessService.getInstance().sendCommand(1, null);
    }

    /**
     * Comparisons are strict. With the thresholds set by FitnessService.init (197, 211, 217),
     * readings 210, 215 and 220 sum to 645 and average 215. That is above 211 but not above 217,
     * so the result is BATTERY_LOW. Only a change of level posts a status message.
     */
    void accumulateSample(int value) {
        this.sampleSum += value;
        this.sampleCount++;
        if (this.sampleCount >= 3) {
            int avg = this.sampleSum / this.sampleCount;
            int newLevel;

            if (avg > BatteryLevel.LEVEL_2) {
                newLevel = FitnessService.BATTERY_FULL;
            } else if (avg > BatteryLevel.LEVEL_1) {
                newLevel = FitnessService.BATTERY_LOW;
            } else if (avg > BatteryLevel.LEVEL_0) {
                newLevel = FitnessService.BATTERY_LOWER;
            } else {
                newLevel = FitnessService.BATTERY_DEPLETED;
            }
            if (this.batteryLevel != newLevel) {
                this.batteryLevel = newLevel;
                FitnessService.getInstance().sendStatusMessage(
                    this.connected, this.batteryLevel
                );
            }
            // Each group of three starts fresh, whether or not the level changed.
            this.sampleSum = 0;
            this.sampleCount = 0;
        }
    }

    /**
     * Activating without a sequencer throws NullPointerException, and a call that does not change
     * the state does nothing. Activation only resets the countdowns; the first tick turns output
     * on and posts ACTION_PULSE. Deactivation enters rest, sends the config at once, posts
     * ACTION_PAUSE and schedules ten more sends through pendingSends. Both directions post the new
     * active state.
     */
    @Keep public void setActive(boolean value) {
        if (hasNoMode() && value) {
            throw new NullPointerException("Please setMode() first.");
        }
        if (this.active != value) {
            this.active = value;
            if (this.active) {
                // Example: total time 20 and spanTime 300 leave 900 seconds, so the session
                // resumes. spanTime 1200 leaves 0, so it restarts from zero.
                if (this.spanTime != 0 && getInvertedTime() > 0) {
                    resume();
                } else {
                    restart(true);
                }
            } else {
                this.pulsing = false;
                this.pendingSends = 10;
                this.idleCounter = 0;
            }
            // Both restart and resume set pulsing, so output is on right after activation and off
            // after deactivation.
            this.mainSwitch = this.active && this.pulsing;
            if (!this.active) {
                syncImmediate();
                FitnessService.getInstance().sendActionMessage(
                    (this.active && this.pulsing) ? 0 : 1
                );
            }
            FitnessService.getInstance().sendActiveMessage(this.active);
        }
    }

    /**
     * Replaces the sequencer and restarts both the phase and the elapsed time, even during a
     * session.
     */
    @Keep public void setMode(@NonNull PulseSequencer sequencer) {
        this.sequencer = sequencer;
        restart(true);
    }

    @Keep public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /**
     * Positions outside 0..9 and values outside 0..Defaults.defaultSize are ignored.
     */
    @Keep public void setStrength(int position, byte value) {
        if (position >= 0 && position < this.strengths.length && value >= 0 && value <= Defaults.defaultSize) {
            this.strengths[position] = value;
        }
    }

    @Keep public void setSwitch(int position, boolean value) {
        if (position >= 0 && position < this.switches.length && this.switches[position] != value) {
            this.switches[position] = value;
        }
    }

    /**
     * Sends the current state now instead of waiting for onTick.
     */
    @Keep public void syncImmediate() {
        FitnessService.getInstance().sendConfig();
    }

    /**
     * A reconnect resets the battery level to full until accumulateSample completes a new group of
     * three. Any change of connection posts a status message.
     */
    void setConnected(boolean value) {
        if (this.connected != value) {
            this.connected = value;
            if (this.connected) {
                this.batteryLevel = FitnessService.BATTERY_FULL;
            }
            FitnessService.getInstance().sendStatusMessage(
                this.connected, this.batteryLevel
            );
        }
    }

    /**
     * A step of 1..5 lowers every position and floors it at 0, so strength 3 with step 5 gives 0,
     * and a key message is posted with the step as the decrease. A step of 240 toggles the active
     * state when a sequencer is set. Other values, including 0, are ignored.
     */
    void decreaseStrength(int step) {
        if (step >= 1 && step <= 5) {
            for (int i = 0; i < this.strengths.length; i++) {
                this.strengths[i] = (byte)((this.strengths[i] - step <= 0) ? 0 : (this.strengths[i] - step));
            }
            FitnessService.getInstance().sendKeyMessage(0, step);
        } else if (step == 240 && !hasNoMode()) {
            setActive(!isActive());
        }
    }

    void setDeviceName(String name) {
        this.deviceName = name;
    }

    /**
     * Steps of 1..5 raise every position, capped at Defaults.defaultSize: a strength two below the
     * cap with step 5 ends at the cap. A key message is posted with the step as the increase.
     */
    void increaseStrength(int step) {
        if (step >= 1 && step <= 5) {
            for (int i = 0; i < this.strengths.length; i++) {
                this.strengths[i] = (byte)((this.strengths[i] + step >= Defaults.defaultSize) ? Defaults.defaultSize : (this.strengths[i] + step));
            }
            FitnessService.getInstance().sendKeyMessage(step, 0);
        }
    }

    /**
     * The status message carries no level, only connection and battery, and is posted only on a
     * change.
     */
    void setLevel(int value) {
        if (this.level != value) {
            this.level = value;
            FitnessService.getInstance().sendStatusMessage(
                this.connected, this.batteryLevel
            );
        }
    }

    /**
     * Posts when the stored version is empty or differs from the new one.
     */
    void setVersion(String value) {
        if (TextUtils.isEmpty(this.version) || !this.version.equals(value)) {
            this.version = value;
            FitnessService.getInstance().sendStatusMessage(
                this.connected, this.batteryLevel
            );
        }
    }

    /**
     * While disconnected, no time is counted and the phase does not move.
     */
    void tick() {
        if (!isActive()) {
            this.mainSwitch = false;
            return;
        }
        if (!isConnected()) {
            return;
        }

        // Called every 250 ms, so every fourth tick completes one second.
        int cycle = this.tickIndex % 4;
        // Cycle 0 starts each second, where spanTime and the countdowns move; at cycle 2, half a
        // second in, a countdown of 1 is cut to 0.
        boolean isPause = (cycle == 2);
        boolean isPulse = (cycle == 0);
        boolean isFirst = (this.tickIndex == 0);

        // Ticks 0 to 3 form the first second, and tick 4 raises spanTime to 1. Once no time is
        // left, the device deactivates instead.
        if (!isFirst && isPulse) {
            if (getInvertedTime() <= 0) {
                setActive(false);
                return;
            }
            this.spanTime++;
        }
        // Turns output on at the first tick and whenever a pulse phase has it off, for example
        // after copyStateFrom.
        if (isFirst || (this.pulsing && !this.mainSwitch)) {
            this.mainSwitch = true;
            FitnessService.getInstance().sendActionMessage(0);
        }

        // With no rest time, pulsing never stops: surplus counts down each second and, once
        // exhausted, the sequencer advances to its next parameter and surplus reloads, with no
        // pause message.
        if (this.sequencer.getRestTime() == 0) {
            this.pulsing = true;
            this.mainSwitch = true;

            if (isFirst || !isPulse) {
                if (isPause && this.surplus == 1) this.surplus = 0;
            } else if (this.surplus <= 0) {
                this.sequencer.advanceParam();
                this.surplus = this.sequencer.getStepDuration();
            } else {
                this.surplus--;
            }

            this.tickIndex++;
            this.sequencer.tick();
            return;
        }

        // Example with step duration 3 and rest 2: surplus falls to 2 at tick 4 and 1 at tick 8,
        // is cut to 0 at tick 10, and tick 12 starts rest with surplus 2. Tick 18 cuts it to 0,
        // and tick 20 starts the next parameter's pulse phase. That gives 3 seconds of pulse and 2
        // of rest.
        if (this.pulsing) {
            if (isPause) {
                if (this.surplus == 1) this.surplus = 0;
            } else if (isPulse) {
                if (this.surplus <= 0) {
                    this.pulsing = false;
                    this.mainSwitch = false;
                    this.surplus = this.sequencer.getRestTime();
                    FitnessService.getInstance().sendActionMessage(1);
                } else if (!isFirst) {
                    this.surplus--;
                }
            }
        } else if (isPause) {
            if (this.surplus == 1) this.surplus = 0;
        } else if (isPulse) {
            if (this.surplus <= 0) {
                this.pulsing = true;
                this.mainSwitch = true;
                this.sequencer.advanceParam();
                this.surplus = this.sequencer.getStepDuration();
                FitnessService.getInstance().sendActionMessage(0);
            } else if (!isFirst) {
                this.surplus--;
            }
        }

        this.tickIndex++;
        this.sequencer.tick();
    }
}
