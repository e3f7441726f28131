/*
 * Steps through a DeviceMode's list of PulseParam phases. Each tick advances pulseTick, counts
 * pauseTicks down and ticks every output unit. getCurrentLevel interpolates the intensity across
 * cycles*4 ticks, and getScale derives a 0-1 output factor from pulseTick, fadeCounter and
 * pauseTicks. Ticking never changes the phase: only advanceParam moves to the next one, and reset
 * returns to the first; each of these, and enterHold, also resets the shared counters.
 */
package com.talronex.k23c.fitness.service;

/**
 * 训练序列器
 * <p>
 * 按DeviceMode的脉冲参数管理多阶段训练流程的推进、输出单元推进和强度计算。
 */
public class TrainingSession {

    /** 所属设备模式引用（包含所有输出单元和脉冲参数配置） */
    private DeviceMode mode;
    /** 脉冲tick计数器（每个循环4个tick） */
    private int pulseTick;
    /** 休息时间计数器 */
    private int pauseTicks;
    /** 淡出计数器（值越大，缩放系数越小） */
    private int fadeCounter;
    /** 当前脉冲参数索引 */
    private int paramIndex;
    /** 当前脉冲参数引用 */
    private PulseParam currentParam;

    /**
     * 构造序列器
     * <p>
     * 初始化脉冲计数器并获取第一个脉冲参数对象。
     *
     * @param mode 设备模式（包含所有配置信息）
     */
    public TrainingSession(DeviceMode mode) {
        this.mode = mode;
        pulseTick = 0;
        pauseTicks = 0;
        fadeCounter = 0;
        paramIndex = 0;
        // Expects mode to hold at least one PulseParam; currentParam changes only in advanceParam
        // and reset.
        currentParam = mode.getPulseParam(0);
    }

    /**
     * Returns true as soon as any unit is running and in its peak phase; a mode with no units
     * gives false.
     */
    public boolean hasActiveUnit(){
        for (int i=0, n = mode.unitSize();i<n;i++) {
            if(mode.unitAt(i).isActive()){
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts each unit's phase, cycle count and timer without changing whether it is running.
     */
    void restartUnits(){
        for (int i = 0, n = mode.unitSize(); i < n; i++) {
            mode.unitAt(i).restart();
        }
    }

    /**
     * Units that are not running or have a peak level of 0 ignore the tick.
     */
    void tickUnits() {
        for (int i = 0, n = mode.unitSize(); i < n; i++) {
            mode.unitAt(i).tick();
        }
    }

    /**
     * 获取当前tick的目标强度
     * <p>
     * 根据变化模式计算当前应输出的强度值。
     *
     * @return 当前应输出的强度
     */
    public int getCurrentLevel() {
        switch (currentParam.getMode()) {
            case INC:                       // 递增模式：逐渐增强
                // Interpolates over cycles*4 ticks, reaching endValue at tick cycles*4-1; e.g. 10
                // to 40 over 2 cycles steps 30/7 per tick, so tick 3 gives round(22.86) = 23.
                if (pulseTick == 0) {
                    return currentParam.getStartValue();
                } else if (pulseTick >= currentParam.getCycles() * 4-1) {
                    return currentParam.getEndValue();
                } else {
                    float step = (float) (currentParam.getEndValue() - currentParam.getStartValue()) / (currentParam.getCycles() * 4f-1);
                    int level = Math.round(currentParam.getStartValue() + step * pulseTick);
                    // Clamped to 0..endValue so that float rounding cannot overshoot.
                    return level < 0 ? 0 : (level > currentParam.getEndValue() ? currentParam.getEndValue() : level);
                }
            case DEC:                       // 递减模式：逐渐减弱
                if (pulseTick == 0) {
                    return currentParam.getStartValue();
                } else if (pulseTick >= currentParam.getCycles() * 4-1) {
                    return currentParam.getEndValue();
                } else {
                    float step = (float) (currentParam.getStartValue() - currentParam.getEndValue()) / (currentParam.getCycles() * 4f-1);
                    // e.g. 40 to 10 over 2 cycles: tick 3 gives round(27.14) = 27, then the result
                    // is clamped to 0..startValue.
                    int level = Math.round(currentParam.getStartValue() - step * pulseTick);
                    return level < 0 ? 0 : (level > currentParam.getStartValue() ? currentParam.getStartValue() : level);
                }
            default:                        // 固定模式或其他模式：保持起始强度
                return currentParam.getStartValue();
        }
    }

    /**
     * 获取本阶段的上限值
     * <p>
     * 根据变化模式返回本阶段达到的最高强度。
     *
     * @return 本阶段的上限强度值
     */
    public int getTargetLevel() {
        // Returns the larger endpoint, since INC ends highest and DEC starts highest.
        switch (currentParam.getMode()) {
            case INC:                       // 递增模式：结束强度
                return currentParam.getEndValue();
            case DEC:                       // 递减模式：起始强度
                return currentParam.getStartValue();
            default:                        // 固定模式：固定强度
                return currentParam.getStartValue();
        }
    }

    /**
     * 获取本阶段的休息时间
     *
     * @return 本阶段休息时间
     */
    public int getRestTime() {
        return currentParam.getRestTime();
    }

    /**
     * 获取本阶段的设定循环次数
     *
     * @return 设定循环次数
     */
    public int getCycles() {
        return currentParam.getCycles();
    }

    /**
     * 获取当前阶段已完成的循环数
     * <p>
     * 每个循环包含4个脉冲tick，通过pulseTick计算已完成的循环数。
     *
     * @return 已完成的循环数
     */
    public int getCompletedCycles() {
        // Floors pulseTick/4; e.g. tick 9 means 2 completed cycles.
        return (int) (pulseTick / 4f);
    }

    /**
     * 获取当前应输出的缩放系数
     * <p>
     * 根据脉冲tick位置和模式计算缩放系数（0-1范围）。
     *
     * @return 缩放系数（0-1之间）
     */
    public float getScale() {
        float scale;
        if (currentParam.isScaled()) {
            // A single-cycle phase skips the ramp-up; its tick 0 gives ticksLeft 4 and full scale.
            if (pulseTick <= 3 && currentParam.getCycles() != 1) {
                // 循环开始阶段：ticks 0-3 逐渐增强 (10% 每个 tick)
                scale = pulseTick * 0.1f * currentParam.getScale();
            } else {
                // 循环结束阶段：从大到小渐减
                int ticksLeft = currentParam.getCycles() * 4 - pulseTick;
                // Within the last three ticks the output ramps down; e.g. 2 cycles at tick 6 gives
                // ticksLeft=2, so 0.2 times the scale.
                if (ticksLeft > 3) {
                    // 远离结束阶段：满功率
                    scale = currentParam.getScale();
                } else {
                    // 接近结束阶段：逐渐减小
                    scale = ticksLeft * 0.1f * currentParam.getScale();
                }
            }
            // 按淡出计数器比例调整
            if (fadeCounter >= 5) {
                // advanceParam lowers fadeCounter by one per non-smooth phase, so after it is set
                // to 6 that phase and the next use 0.33, the two after use 0.66, and later phases
                // use full scale.
                scale *= 0.33f;
            } else if (fadeCounter >= 3) {
                scale *= 0.66f;
            }

            // Out-of-range values become 1.0 instead of the nearest bound; e.g. a pulseTick past
            // cycles*4 makes ticksLeft negative and the result 1.0.
            if (scale > 1.0f || scale < 0) {
                scale = 1.0f;

            }
        } else if (pauseTicks >= 1 && pauseTicks <= 40) {
            // 休息期间：随计数递减从0%逐渐增加到100%
            int elapsedTicks = 40 - pauseTicks;
            // e.g. pauseTicks 30 gives 10 elapsed ticks and 0.25; pauseTicks 40 gives 0.
            scale = elapsedTicks * 0.025f;
        } else {
            scale = 1.0f;
        }
        return scale;
    }

    /**
     * 获取总训练时间
     *
     * @return 训练时间
     */
    public int getTrainTime() {
        return mode.getTrainTime();
    }

    public DeviceUnit getUnit(int unitId) {
        return mode.getUnit(unitId);
    }

    /**
     * 检查是否有下一阶段
     *
     * @return 如果还有下一阶段返回true，否则返回false
     */
    public boolean hasNextParam() {
        // False once paramIndex is the last valid index.
        return this.paramIndex < mode.getPulseParamSize() - 1;
    }

    /**
     * 检查指定通道ID的输出单元是否处于运行状态
     *
     * @param unitId 输出通道ID
     * @return 如果单元处于运行状态返回true，否则返回false
     */
    public boolean isUnitActive(int unitId) {
        return getUnit(unitId).isActive();
    }

    /**
     * 检查当前参数是否启用了保持模式
     *
     * @return 如果启用了保持模式返回true，否则返回false
     */
    public boolean isHold() {
        return currentParam.isHold();
    }

    /**
     * 检查当前参数是否启用了强度缩放模式
     *
     * @return 如果启用了强度缩放返回true，否则返回false
     */
    public boolean isScaled() {
        return currentParam.isScaled();
    }

    /**
     * 前进到下一个脉冲参数阶段
     * <p>
     * 重置脉冲计数器并更新淡出效果。
     */
    public void advanceParam() {
        // pulseTick rewinds even on the last phase, where currentParam stays the same.
        pulseTick = 0;
        if (hasNextParam()) {
            currentParam = mode.getPulseParam(++paramIndex);
            // 渐变阶段按是否缩放设置计数器
            if (currentParam.isSmooth()) {
                // Smooth and scaled starts at the strongest fade with no pause ramp; smooth and
                // unscaled starts getScale's 40-tick pause ramp and clears the fade.
                if (currentParam.isScaled()) {
                    pauseTicks = 0;
                    fadeCounter = 6;
                } else {
                    pauseTicks = 40;
                    fadeCounter = 0;
                }
            } else {
                // Without smoothing the fade decays one step per phase and stops at 0.
                if (fadeCounter >= 1) {
                    fadeCounter -= 1;
                }
            }

        }
    }

    /**
     * 重置序列器到初始状态
     * <p>
     * 重置所有计数器并重新启动所有输出单元。
     */
    public void reset() {
        pulseTick = 0;
        pauseTicks = 0;
        fadeCounter = 0;
        paramIndex = 0;
        currentParam = this.mode.getPulseParam(this.paramIndex);
        // Units keep their running flags and levels; only their phase timing restarts.
        restartUnits();
    }

    /**
     * 进入保持阶段
     * <p>
     * 根据当前参数是否缩放设置相应的计数器状态。
     */
    public void enterHold() {
        // Unlike advanceParam, the unscaled branch leaves pulseTick alone, so level interpolation
        // continues while the pause ramp restarts.
        if (currentParam.isScaled()) {
            pulseTick = 0;
            pauseTicks = 0;
            fadeCounter = 6;
        } else {
            pauseTicks = 40;
            fadeCounter = 0;
        }
    }

    /**
     * 推进一个tick
     * <p>
     * 增加脉冲tick计数器、更新休息计时器并推进所有输出单元。
     */
    public void tick() {
        // pulseTick keeps growing until advanceParam, reset or a scaled enterHold rewinds it.
        pulseTick++;
        // pauseTicks counts down to 0 and stays there.
        if (pauseTicks >= 1) {
            pauseTicks -= 1;
        }
        // Units advance after the counters, once per session tick.
        tickUnits();
    }

    /**
     * 根据索引获取输出单元
     *
     * @param index 输出单元索引
     * @return 对应的输出单元
     */
    public DeviceUnit getUnitAt(int index) {
        return mode.unitAt(index);
    }
}
