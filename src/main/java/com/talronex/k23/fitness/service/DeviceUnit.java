/*
 * Models one output channel: a fixed sample table, a level offset into that table, and an on/hold
 * duty cycle that `tick` advances in steps of 10. `running` is recomputed by `setActive` and
 * `setLimit`, so `tick` does nothing until the unit is active and has a positive limit. Turning
 * the unit off clears `limit` and `holdTime`. `isOutputOn` reports whether the unit is active and
 * in the on phase.
 */
package com.talronex.k23.fitness.service;

public class DeviceUnit {

	private int channel;
	private String label;
	private int pulseWidth;
	private byte[] samples;

	private boolean enabled = true;
	private int level = 0;

	private int phaseCount = 0;
	private int countdown = 0;
	private int limit = 0;
	private int holdTime = 0;
	private boolean phaseOn = true;
	private boolean active = false;
	private boolean running = false;

	public DeviceUnit(int channel, String label, int pulseWidth, byte[] samples) {
		this.channel = channel;
		this.label = label;
		this.pulseWidth = pulseWidth;
		this.samples = samples;
	}

	public DeviceUnit(int channel, String label, int pulseWidth, byte[] samples, boolean enabled) {
		this(channel, label, pulseWidth, samples);
		this.enabled = enabled;
	}

	public int getChannel() {
		return channel;
	}

	public String getLabel() {
		return label;
	}

	public int getHoldTime() {
		return holdTime;
	}

	public int getLimit() {
		return limit;
	}

	public int getPulseWidth() {
		return pulseWidth;
	}

	/**
	 * Valid indexes are 1..100 and are shifted up by `level`, with the result capped at the last
	 * slot, so `samples` needs at least 100 entries. Example: index 95 with level 10 gives 105,
	 * which reads `samples[99]`.
	 */
	public byte sampleAt(int index) {
		if (index < 1 || index > 100) {
			return 0;
		}
		int i = index + level;
		if (i > 100) return samples[99];
		return samples[i - 1];
	}

	public int getLevel() {
		return level;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isOutputOn() {
		return active && phaseOn;
	}

	public void restartPhase() {
		phaseOn = true;
		phaseCount = 0;
		countdown = limit;
	}

	public DeviceUnit setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/**
	 * Only a real change has effect. Activating reloads `countdown` from the current `limit`, so a
	 * limit set afterwards still gets clamped to it in `tick`.
	 */
	public DeviceUnit setActive(boolean active) {
		if (this.active != active) {
			this.active = active;
			if (active) {
				this.restartPhase();
			} else {
				limit = 0;
				holdTime = 0;
			}
			running = active && limit > 0;
		}
		return this;
	}

	public DeviceUnit setHoldTime(int holdTime) {
		this.holdTime = holdTime;
		return this;
	}

	public DeviceUnit setLimit(int limit) {
		this.limit = limit;
		running = active && limit > 0;
		return this;
	}

	public DeviceUnit setPulseWidth(int pulseWidth) {
		this.pulseWidth = pulseWidth;
		return this;
	}

	public DeviceUnit setLevel(int level) {
		// Out-of-range levels are dropped silently.
		if (level >= 0 && level <= 10) {
			this.level = level;
		}
		return this;
	}

	// Counts the current phase down in steps of 10 and toggles between output and hold phases.
	void tick() {
		if (!running) return;

		// The first tick after `restartPhase` does not decrement, so a phase of N lasts one tick
		// longer than N/10.
		int firstTick = phaseCount == 0 ? 1 : 0;
		int count = phaseOn ? limit : holdTime;
		// Clamp so that a shortened limit or hold time takes effect mid-phase.
		countdown = countdown > count ? count : countdown;

		// With no hold time the output stays on and `countdown` just wraps back to `limit`.
		if (holdTime == 0) {
			phaseOn = true;
			if (firstTick == 0) {
				countdown -= 10;
				if (countdown <= 0) {
					countdown = limit;
				}
			}
			phaseCount++;
			return;
		}

		// Example with limit 30 and hold 20: the output stays on after ticks 1–3, is off after
		// ticks 4–5, and tick 6 reloads 30.
		if (firstTick == 0) {
			countdown -= 10;
			if (phaseOn) {
				if (countdown <= 0) {
					phaseOn = false;
					countdown = holdTime;
				}
			} else {
				if (countdown <= 0) {
					phaseOn = true;
					// Entering the on phase loads limit.
					countdown = limit;
				}
			}
		}
		phaseCount++;
	}

}
