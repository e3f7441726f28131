/*
 * Walks a `DeviceMode` through its list of `SequenceConfig` pulse parameters and drives that
 * mode's units. `tick` advances the per-pulse tick counter, counts `elecTime` down and ticks every
 * unit. `currentLevel` and `intensityScale` are derived from the tick counter and the current
 * config. `advancePulse` moves on to the next config, and `reset` returns to the first one and
 * restarts every unit's phase.
 */
package com.talronex.k23.fitness.service;

public class TrainingSession {

	private DeviceMode d;

	private int ticks;
	private int elecTime;
	private int frameTemp;
	private int i_pulse;
	private SequenceConfig pp;

	public TrainingSession(DeviceMode d) {
		this.d = d;
		ticks = 0;
		elecTime = 0;
		frameTemp = 0;
		i_pulse = 0;
		pp = d.getPulseParam(0);
	}

	public boolean anyUnitActive() {
		int n = d.unitSize();
		for (int i = 0; i < n; i++) {
			DeviceUnit u = d.unitAt(i);
			if (u.isOutputOn()) {
				return true;
			}
		}
		return false;
	}

	void resetUnits() {
		int n = d.unitSize();
		for (int i = 0; i < n; i++) {
			DeviceUnit u = d.unitAt(i);
			u.restartPhase();
		}
	}

	void tickUnits() {
		int n = d.unitSize();
		for (int i = 0; i < n; i++) {
			DeviceUnit u = d.unitAt(i);
			u.tick();
		}
	}

	// Interpolates between start and end level over four ticks per step.
	public int currentLevel() {
		switch (pp.getMode()) {
		case INC:
			if (ticks == 0) {
				return pp.getStart();
			} else if (ticks >= 4 * pp.getStep() - 1) {
				return pp.getEnd();
			} else {
				int ret = Math.round(pp.getStart() + (pp.getEnd() - pp.getStart()) / (4.0f * pp.getStep() - 1.0f) * ticks);
				if (ret < 0) return 0;
				if (ret > pp.getEnd()) return pp.getEnd();
				return ret;
			}
		case DEC:
			if (ticks == 0) {
				return pp.getStart();
			} else if (ticks >= 4 * pp.getStep() - 1) {
				return pp.getEnd();
			} else {
				int ret = Math.round(pp.getStart() - (pp.getStart() - pp.getEnd()) / (4.0f * pp.getStep() - 1.0f) * ticks);
				if (ret < 0) return 0;
				// Clamped to the start level, since a descending ramp never exceeds where it
				// began.
				if (ret > pp.getStart()) return pp.getStart();
				return ret;
			}
		default:
			return pp.getStart();
		}
	}

	/**
	 * Returns the highest level of the ramp.
	 */
	public int endLevel() {
		switch (pp.getMode()) {
		case INC:
			return pp.getEnd();
		case DEC:
			return pp.getStart();
		default:
			return pp.getStart();
		}
	}

	public int baseLevel() {
		return pp.getDelay();
	}

	public int cycleCount() {
		return pp.getStep();
	}

	public int completedSteps() {
		// Truncates, so 7 ticks count as 1 step.
		return (int) (ticks / 4.0f);
	}

	public float intensityScale() {
		if (pp.isScaled()) {
			float factor;
			// Ramps up by 0.1×scale per tick over the first three ticks (skipped when step is 1),
			// holds full scale, then ramps down over the last three. Example: scale 2 at tick 2
			// gives 0.4.
			if (ticks <= 3 && pp.getStep() != 1) {
				factor = ticks * 0.1f * pp.getScale();
			} else {
				int remainingTicks = pp.getStep() * 4 - ticks;
				if (remainingTicks > 3) {
					factor = pp.getScale();
				} else {
					factor = remainingTicks * 0.1f * pp.getScale();
				}
			}

			// `frameTemp` starts at 6 and drops by 1 per non-loop pulse, so the output is cut to
			// 0.33 for two pulses, then 0.66 for two.
			if (frameTemp >= 5) {
				factor *= 0.33f;
			} else if (frameTemp >= 3) {
				factor *= 0.66f;
			}
			if (factor > 1.0f) return 1.0f;
			// Any negative factor maps to full intensity.
			if (factor < 0.0f) return 1.0f;
			return factor;
		} else {
			// After `restartPulse` sets 40 this returns 0, then it rises by 0.025 per tick and
			// reaches 1.0 once `elecTime` reaches 0.
			if (elecTime < 1 || elecTime > 40) return 1.0f;
			return (40 - elecTime) * 0.025f;
		}
	}

	public int trainTime() {
		return d.getTrainTime();
	}

	public DeviceUnit getUnit(int index) {
		return d.getUnit(index);
	}

	public boolean hasNextPulse() {
		return i_pulse < (d.getPulseParamSize() - 1);
	}

	public boolean isUnitActive(int index) {
		DeviceUnit u = getUnit(index);
		return u.isOutputOn();
	}

	public boolean isPulseComplete() {
		return pp.isBounce();
	}

	public boolean isRampPulse() {
		return pp.isScaled();
	}

	public void advancePulse() {
		ticks = 0;
		// On the last config only `ticks` is reset.
		if (hasNextPulse()) {
			pp = d.getPulseParam(++i_pulse);
			if (pp.isLoop()) {
				if (pp.isScaled()) {
					elecTime = 0;
					frameTemp = 6;
				} else {
					elecTime = 40;
					frameTemp = 0;
				}
			} else {
				if (frameTemp >= 1) {
					frameTemp -= 1;
				}
			}
		}
	}

	public void reset() {
		ticks = 0;
		elecTime = 0;
		frameTemp = 0;
		i_pulse = 0;
		pp = d.getPulseParam(0);
		resetUnits();
	}

	public void restartPulse() {
		if (pp.isScaled()) {
			ticks = 0;
			elecTime = 0;
			frameTemp = 6;
		} else {
			elecTime = 40;
			frameTemp = 0;
		}
	}

	public void tick() {
		ticks++;
		if (elecTime >= 1) {
			elecTime--;
		}

		tickUnits();
	}

	public DeviceUnit unitAt(int index) {
		return d.unitAt(index);
	}

}
