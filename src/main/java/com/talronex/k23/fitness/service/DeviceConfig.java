/*
 * Holds the runtime state of one device: its TrainingSession, ten channel switches and strengths,
 * connection, battery, model, version and a session clock. tick() is called repeatedly from
 * outside. On every fourth tick it counts elapsed time and runs down surplus, alternating between
 * the idle phase (action 0) and the working phase (action 1), and it posts each switch through the
 * FitnessService singleton. setMode must come before setActive(true), which either resumes a
 * paused session or starts a fresh one; setActive(false) parks the session so that a later
 * activation can resume it. Changes to connection, battery, model, version and key strengths are
 * reported back through FitnessService.
 */
package com.talronex.k23.fitness.service;

import androidx.annotation.NonNull;

import android.text.TextUtils;

import androidx.annotation.Keep;

import app.config.Defaults;

import com.talronex.k23.fitness.config.BatteryLevel;

public class DeviceConfig {

    private TrainingSession mode;

    private boolean active = false;

    private boolean mainSwitch = false;

    private boolean idle = true;

    boolean sessionStarted = false;

    /**
     * Elapsed count, raised by one on each production tick after the first; getInvertedTime
     * subtracts it from the training time.
     */
    private int spanTime = 0;

    /**
     * Tick counter whose value modulo 4 picks the production tick (0) and the on tick (2); it is
     * reset to 0 when a session starts or a ramp session resumes.
     */
    private int tickIndex = 0;

    /**
     * Remaining four-tick cycles in the current phase, loaded from cycleCount for the idle phase
     * and from baseLevel for the working phase.
     */
    private int surplus = 0;

    private boolean connected = false;

    /**
     * Level from 0 to 3; it starts at the top level and is reset to it on every connect.
     */
    private int batteryLevel = 3;

    private int model = 1;

    /**
     * Running sum of battery samples, cleared together with sampleCount after every third sample.
     */
    int batterySum = 0;

    int sampleCount = 0;

    private int protocol = 5;

    private String version;

    private final int index;

    private final boolean[] switches;

    private final byte[] strengths;

    private String name;

    /**
     * Set when the session is deactivated and consumed by the first tick that runs while active
     * again.
     */
    private boolean stopPending;

    /**
     * Copy of idle taken by setActive(false) and restored by resumeSession.
     */
    private boolean savedAction;

    int timeoutCounter = 0;

    int pendingCountdown = 0;

    int idleCounter = 0;

    /**
     * All ten channels start switched on with strength 0.
     */
    DeviceConfig(int index) {
        this.index = index;
        switches = new boolean[10];
        strengths = new byte[10];
        for (int i = 0; i < 10; i++) {
            switches[i] = true;
            strengths[i] = 0;
        }
    }

    private boolean isModeMissing() {
        return mode == null;
    }

    /**
     * Without a mode surplus is 0; otherwise the mode is reset and the first idle phase lasts
     * cycleCount cycles. setMode passes false so that elapsed time survives a mode change, while a
     * fresh activation passes true.
     */
    private void resetSession(boolean clearElapsed) {
        mainSwitch = false;
        idle = true;
        tickIndex = 0;
        if (clearElapsed) spanTime = 0;
        if (isModeMissing()) {
            surplus = 0;
        } else {
            mode.reset();

            surplus = mode.cycleCount();
        }
    }

    /**
     * Called only from setActive(true) once time has both elapsed and remains, and it restores the
     * phase that was current when the session stopped.
     */
    private void resumeSession() {
        mainSwitch = false;
        idle = savedAction;

        if (mode.isRampPulse()) {
            tickIndex = 0;

            if (isModeMissing()) {
                surplus = 0;
            } else {
                // The elapsed count is rewound by the steps the mode has completed, which gives
                // back that much remaining time.
                spanTime = spanTime - mode.completedSteps();
                mode.restartPulse();

                // A resumed idle phase gets a full cycleCount, and a resumed working phase a full
                // baseLevel.
                surplus = idle ? mode.cycleCount() : mode.baseLevel();
            }
        } else {
            mode.restartPulse();
        }
        mode.resetUnits();
    }

    /**
     * Needs a mode while active. While disconnected it returns before tickIndex advances, so the
     * four-tick cycle pauses instead of skipping ticks.
     */
    void tick() {
        // positions inside the four-tick cycle
        boolean on = (tickIndex % 4 == 2);

        boolean production = (tickIndex % 4 == 0);

        // first tick of the session
        boolean startup = (tickIndex == 0);

        if (!isActive()) {
            // stop session
            mainSwitch = false;
            return;
        }

        if (!isConnected()) {
            // wait for device connected
            return;
        }

        // Time is counted only on production ticks after the first, and the session deactivates
        // itself once none remains. For example, trainTime 20 allows 1200 counts, and the session
        // ends on the production tick that follows the 1200th.
        if (!startup && production) {

            if (getInvertedTime() <= 0) {
                setActive(false);  // the session ends

                return;
            }

            spanTime++;
        }

        // Action 0 is posted at startup and again whenever the idle phase finds mainSwitch
        // cleared, as it is after resumeSession or copyStateFrom.
        if (startup || (idle && !mainSwitch)) {
            mainSwitch = true;

            FitnessService.getInstance().postAction(0);
        }

        // A stop recorded by setActive(false) posts action 1 on the next active tick, but only
        // when the phase at that moment is not idle.
        if (stopPending) {
            stopPending = false;
            if (!idle)
                FitnessService.getInstance().postAction(1);
        }

        // A baseLevel of 0 means there is no working phase: the device stays idle with mainSwitch
        // on, and each time surplus runs out the pulse advances and cycleCount is reloaded.
        if (mode.baseLevel() == 0) {

            idle = true;
            mainSwitch = true;

            if (!startup && production) {
                if (surplus <= 0) {

                    mode.advancePulse();
                    surplus = mode.cycleCount();

                    FitnessService.getInstance().postAction(0);
                } else {

                    surplus--;
                }
            } else if (on && surplus == 1) {
                surplus = 0;
            }

            tickIndex++;

            mode.tick();

            return;
        }

        // Each phase lasts surplus four-tick cycles. Loaded with 3 on a production tick, surplus
        // falls to 2 and then 1 on the next two production ticks, is zeroed on the following on
        // tick, and the phase flips on the next production tick, twelve ticks after loading.
        // Decrements are skipped on the startup tick so the first cycle is not lost.
        if (idle) {
            if (on) {
                if (surplus == 1) surplus = 0;
            } else if (production) {
                if (surplus <= 0) {

                    idle = false;
                    mainSwitch = false;

                    surplus = mode.baseLevel();

                    FitnessService.getInstance().postAction(1);
                } else {
                    if (!startup) surplus--;
                }
            }
        } else {
            // The working phase ends by advancing the pulse, so each pair of idle and working
            // phases uses one pulse step.
            if (on) {
                if (surplus == 1) surplus = 0;
            } else if (production) {
                if (surplus <= 0) {

                    idle = true;
                    mainSwitch = true;

                    mode.advancePulse();

                    surplus = mode.cycleCount();

                    FitnessService.getInstance().postAction(0);
                } else {
                    if (!startup) surplus--;
                }
            }
        }

        // tickIndex and the mode's own tick advance only on ticks that get this far, not on any of
        // the early returns.
        tickIndex++;

        mode.tick();
    }

    public void sendData(byte[] data) {
        FitnessService.getInstance().sendPayload(2, data);
    }

    /**
     * Does nothing on itself or while this device is active. Afterwards both configs share the
     * same TrainingSession object, and mainSwitch is cleared so the next idle tick posts action 0
     * again.
     */
    void copyStateFrom(DeviceConfig other) {
        if (other == this) return;

        if (isActive()) return;

        this.mode = other.mode;
        this.mainSwitch = false;
        this.idle = other.idle;

        this.spanTime = other.spanTime;
        this.tickIndex = other.tickIndex;
        this.surplus = other.surplus;
    }

    public short getPowerLevel() {
        return (short) (isModeMissing() ? 0 : mode.currentLevel());
    }

    public String getName() {
        return name;
    }

    public int getModel() {
        return model;
    }

    /**
     * mode is dereferenced only while active, and setActive refuses to activate without a mode.
     */
    boolean isRunning() {
        return mainSwitch || (active && mode.anyUnitActive());
    }

    public TrainingSession getMode() {
        return mode;
    }

    /**
     * Remaining working-phase cycles; 0 while idle, inactive or run out. getRemainingTimeIdle is
     * the idle-phase counterpart.
     */
    byte getRemainingTime() {
        if (active && !idle && surplus > 0) {
            return (byte) surplus;
        }

        return 0;
    }

    @Keep
    public int getAction() {
        return (idle ? 0 : 1);
    }

    @Keep
    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Keep
    public int getIndex() {
        return index;
    }

    /**
     * Training minutes times 60 minus the elapsed count, never below zero: trainTime 20 with
     * spanTime 1150 gives 50.
     */
    @Keep
    public int getInvertedTime() {
        int value = isModeMissing() ? 0 : (mode.trainTime() * 60 - spanTime);

        return value >= 0 ? value : 0;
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
    public byte getStrength(int channelIndex) {
        if (channelIndex >= 0 && channelIndex < strengths.length) {
            return strengths[channelIndex];
        } else {
            return 0;
        }
    }

    @Keep
    public int getSurplus() {
        return surplus < 0 ? 0 : surplus;
    }

    @Keep
    public boolean getSwitch(int channelIndex) {
        if (channelIndex >= 0 && channelIndex < switches.length) {
            return switches[channelIndex];
        } else {
            return false;
        }
    }

    @Keep
    public String getVersion() {
        return version;
    }

    /**
     * The mode's baseLevel, narrowed to a byte, while active, else 0; getFrequencyB does the same
     * with cycleCount.
     */
    byte getFrequency() {
        if (active) {
            return (byte)mode.baseLevel();
        }

        return 0;
    }

    byte getRemainingTimeIdle() {
        if (active && idle && surplus > 0) {
            return (byte) surplus;
        }

        return 0;
    }

    @Keep
    public boolean isActive() {
        return active;
    }

    @Keep
    public boolean isConnected() {
        return connected;
    }

    byte getFrequencyB() {
        if (active) {
            return (byte)mode.cycleCount();
        }

        return 0;
    }

    public int getUnitLimit(int channelIndex) {
        DeviceUnit unit;

        if (isModeMissing() || (unit = mode.getUnit(channelIndex)) == null) {
            return 0;
        }

        return unit.getPulseWidth();
    }

    /**
     * Joins the output strengths of the first four channels with dashes, for example "12-0-0-5".
     */
    public String getStrengthText() {
        return String.valueOf(getOutputStrength(0)) + "-" + getOutputStrength(1) + "-" + getOutputStrength(2) + "-" + getOutputStrength(3);
    }

    /**
     * Non-zero only in the idle phase. Without a mode the raw strength is returned; otherwise the
     * unit's sampleAt value for that strength is scaled by intensityScale and rounded.
     */
    public byte getOutputStrength(int channelIndex) {
        DeviceUnit unit;

        if (channelIndex < 0 || channelIndex >= strengths.length) return 0;

        if (!idle) return 0;

        if (isModeMissing()) return strengths[channelIndex];

        if ((unit = mode.getUnit(channelIndex)) == null) return 0;

        return (byte) Math.round(mode.intensityScale() * unit.sampleAt(strengths[channelIndex]));
    }

    /**
     * A unit that is running decides the output itself. Otherwise output needs mainSwitch, the
     * idle phase and the channel's switch, on top of an active session and a positive strength.
     */
    boolean isChannelOn(int channelIndex) {
        if (channelIndex < 0 || channelIndex >= switches.length || !isActive() || getStrength(channelIndex) <= 0) {
            return false;
        }

        DeviceUnit unit = mode.getUnit(channelIndex);

        if (unit == null) return false;

        if (unit.isRunning()) {
            // the unit decides the output itself; the switch still has to be on
            return unit.isOutputOn() && getSwitch(channelIndex);
        }

        return mainSwitch && idle && getSwitch(channelIndex);
    }

    public void sendStart() {
        FitnessService.getInstance().sendPayload(1, null);
    }

    /**
     * Divides every strength by 3 with truncation but keeps any value whose result would be 0: 10
     * becomes 3, 2 stays 2.
     */
    void reduceStrengths() {
        double value;

        for (int i = 0; i < strengths.length; i++) {
            value = strengths[i] / 3.0d;
            if ((int) value > 0) strengths[i] = (byte)((int) value);
        }

        FitnessService.getInstance().postStrength();
    }

    /**
     * Nothing happens when the flag is unchanged, so postActive fires only on a real transition.
     */
    @Keep
    public void setActive(boolean active) {
        if (isModeMissing() && active) {
            throw new NullPointerException("Please setMode() first.");
        }

        if (this.active != active) {
            this.active = active;

            if (active) {
                // Resume only if some time has elapsed and some remains; otherwise start afresh
                // with the elapsed count cleared.
                if (spanTime != 0 && getInvertedTime() > 0) {
                    resumeSession();
                } else {
                    resetSession(true);
                }
            } else {
                // Forcing idle to false makes getOutputStrength return 0 on every channel, and the
                // previous phase is saved for resumeSession; pendingCountdown and idleCounter are
                // set to 10 and 0.
                stopPending = true;
                savedAction = idle;
                idle = false;
                pendingCountdown = 10;
                idleCounter = 0;
            }

            FitnessService.getInstance().postActive(this.active);
        }
    }

    @Keep
    public void setMode(@NonNull TrainingSession mode) {
        this.mode = mode;
        resetSession(false);
    }

    @Keep
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    @Keep
    public void setStrength(int channelIndex, byte strength) {
        if (channelIndex >= 0 && channelIndex < strengths.length) {
            // Out-of-range channels and strengths outside 0 to Defaults.defaultSize are ignored
            // silently.
            if (strength >= 0 && strength <= Defaults.defaultSize) {
                strengths[channelIndex] = strength;
            }
        }
    }

    @Keep
    public void setSwitch(int channelIndex, boolean state) {
        if (channelIndex >= 0 && channelIndex < switches.length) {
            // Only an actual change is stored, and it is pushed at once only during an active
            // session with mainSwitch on.
            if (switches[channelIndex] != state) {
                switches[channelIndex] = state;

                if (isActive() && getMainSwitch()) { // send realtime data
                    syncImmediate();
                }
            }
        }
    }

    @Keep
    public void syncImmediate() {
        FitnessService.getInstance().sendConfig();
    }

    /**
     * Averages every three samples with integer division: 120, 125 and 130 give 125, which is
     * above LEVEL_2 (124), so the level is 3; an average of 119 is not above LEVEL_1 and gives 1.
     * Status is posted only when the level changes.
     */
    void accumulateBattery(int value) {
        batterySum += value;

        sampleCount++;

        if (sampleCount >= 3) {
            int level;
            int average = batterySum / sampleCount;
            if (average > BatteryLevel.LEVEL_2) {
                level = 3;
            } else if (average > BatteryLevel.LEVEL_1) {
                level = 2;
            } else if (average > BatteryLevel.LEVEL_0) {
                level = 1;
            } else {
                level = 0;
            }

            if (batteryLevel != level) {
                batteryLevel = level;
                FitnessService.getInstance().postStatus(connected, batteryLevel);
            }

            batterySum = 0;
            sampleCount = 0;
        }
    }

    void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            // Connecting resets the level to 3, and status is posted only when the connection
            // state changes.
            if (connected) batteryLevel = 3;
            FitnessService.getInstance().postStatus(this.connected, batteryLevel);
        }
    }

    /**
     * Values from 1 to 5 lower every channel by that amount, floored at 0, and are reported as a
     * key press; any other value changes nothing.
     */
    void decreaseStrength(int value) {
        if (value < 1 || value > 5) {
            if (value == 240) {
                isModeMissing();
            }
        } else {
            for (int i = 0; i < strengths.length; i++) {
                int val = strengths[i] - value;
                strengths[i] = (byte) (val > 0 ? val : 0);
            }

            FitnessService.getInstance().postKeyPressed(0, value);
        }
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * The same range applies to increases, which are capped at Defaults.defaultSize.
     */
    void increaseStrength(int value) {
        if (value < 1 || value > 5)  {
            return;
        }

        for (int i = 0; i < strengths.length; i++) {
            int val = strengths[i] + value;
            strengths[i] = (byte) (val >= Defaults.defaultSize ? Defaults.defaultSize : val);
        }

        FitnessService.getInstance().postKeyPressed(value, 0);
    }

    void setModel(int model) {
        if (this.model != model) {
            this.model = model;
            FitnessService.getInstance().postStatus(connected, batteryLevel);
        }
    }

    void setVersion(String version) {
        // Posts status when the version changes, and also whenever no version was stored before.
        if (TextUtils.isEmpty(this.version) || !this.version.equals(version)) {
            this.version = version;
            FitnessService.getInstance().postStatus(connected, batteryLevel);
        }
    }

}
