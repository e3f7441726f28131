package com.talronex.k23c.fitness.service;

/**
 * 脉冲参数数据类
 * <p>
 * 封装每阶段脉冲的计算参数，包括强度、变化模式、循环次数、休息时间，
 * 以及可选功能开关（渐变、保持模式、强度缩放）和缩放系数。
 */
public class PulseParam {

    /** 强度变化模式（固定、递增或递减） */
    private OutputMode mode;
    /** 脉冲起始强度 */
    private int startValue;
    /** 脉冲结束强度（修改时自动更新mode） */
    private int endValue;
    /** 循环次数 */
    private int cycles;
    /** 休息时间 */
    private int restTime;
    /** 渐变开关 */
    private boolean smooth;
    /** 保持模式开关 */
    private boolean hold;
    /** 强度缩放开关（是否对输出强度进行缩放） */
    private boolean scaled;
    /** 强度缩放系数 */
    private float scale;
    /** 保持时长（默认30） */
    private int holdTime = 30;
    /** 渐变时长（默认30） */
    private int warmupTime = 30;

    /**
     * 构造固定强度参数（开始=结束强度相同）
     *
     * @param value   固定强度值
     * @param cycles  循环次数
     * @param restTime 休息时间
     */
    public PulseParam(int value, int cycles, int restTime) {
        // Unlike the setters, the constructors skip range checks, so values outside 1-120 can get
        // in here.
        this(value, value, cycles, restTime);
    }

    /** 根据起始值和结束值重新计算变化模式 */
    private void updateMode() {
        // Mode must be recomputed after each start or end change; getCurrentLevel and
        // getTargetLevel depend on it.
        if (startValue == endValue) {
            mode = OutputMode.FIXED;           // 固定强度模式
        } else if (startValue > endValue) {
            mode = OutputMode.DEC;             // 递减模式
        } else {
            mode = OutputMode.INC;             // 递增模式
        }
    }

    /**
     * 启用强度缩放，使用默认缩放系数1.0
     *
     * @return 当前参数对象（支持链式调用）
     */
    public PulseParam withUnitScale(){
        // Enabling scaling resets the factor to 1.0, overwriting an earlier withScale.
        scaled = true;
        this.scale = 1.0f;
        return this;
    }

    /**
     * 启用保持模式
     *
     * @return 当前参数对象（支持链式调用）
     */
    public PulseParam withHold(){
        this.hold = true;
        return this;
    }

    /**
     * 启用渐变过渡
     *
     * @return 当前参数对象（支持链式调用）
     */
    public PulseParam withSmooth() {
        smooth = true;
        return this;
    }

    /**
     * 启用强度缩放
     *
     * @param scale 缩放系数
     * @return 当前参数对象（支持链式调用）
     */
    public PulseParam withScale(float scale) {
        scaled = true;
        this.scale = scale;
        return this;
    }

    /**
     * 获取强度变化模式
     *
     * @return 固定、递增或递减模式
     */
    public OutputMode getMode() {
        return mode;
    }

    /**
     * 获取起始强度值
     *
     * @return 起始强度
     */
    public int getStartValue() {
        return startValue;
    }

    /**
     * 获取渐变时长
     *
     * @return 渐变时长
     */
    public int getWarmupTime() {
        return warmupTime;
    }

    public int getHoldTime() {
        return holdTime;
    }

    /**
     * 获取休息时间
     *
     * @return 休息时间
     */
    public int getRestTime() {
        return restTime;
    }

    /**
     * 获取循环次数
     *
     * @return 循环次数
     */
    public int getCycles() {
        return cycles;
    }

    /**
     * 获取强度缩放系数
     *
     * @return 缩放系数
     */
    public float getScale() {
        return scale;
    }

    /**
     * 获取结束强度值
     *
     * @return 结束强度
     */
    public int getEndValue() {
        return endValue;
    }

    /**
     * 获取渐变开关状态
     *
     * @return 是否启用渐变
     */
    public boolean isSmooth() {
        return smooth;
    }

    /**
     * 获取保持模式开关状态
     *
     * @return 是否启用保持模式
     */
    public boolean isHold() {
        return hold;
    }

    /**
     * 获取强度缩放开关状态
     *
     * @return 是否启用强度缩放
     */
    public boolean isScaled() {
        return scaled;
    }

    /**
     * 设置固定强度（开始=结束）
     *
     * @param fixed 固定强度值（1-120）
     */
    public void setFixedValue(int fixed) {
        // An out-of-range value is ignored silently, leaving the old values and mode unchanged.
        if(fixed<1 ||fixed>120){
            return;
        }
        this.startValue = fixed;
        this.endValue = fixed;
        updateMode();
    }

    /**
     * 设置脉冲起始强度值
     *
     * @param start 起始强度（1-120）
     */
    public void setStartValue(int start) {
        if(start<1 ||start>120){
            return;
        }
        this.startValue = start;
        updateMode();                  // 重新计算模式
    }

    /**
     * 设置脉冲结束强度值
     *
     * @param end 结束强度（1-120）
     */
    public void setEndValue(int end) {
        if(end<1 ||end>120)return;
        this.endValue = end;
        updateMode();                    // 重新计算模式
    }

    /**
     * 设置保持时长和渐变时长
     *
     * @return 当前参数对象（支持链式调用）
     */
    public PulseParam setTimes(int holdTime, int warmupTime) {
        // There is no range check here, unlike the other setters.
        this.holdTime = holdTime;
        this.warmupTime = warmupTime;
        return this;
    }
    /**
     * 设置休息时间
     *
     * @param restTime 休息时间（0-30）
     */
    public void setRestTime(int restTime) {
        if(restTime<0 ||restTime>30)return;
        this.restTime = restTime;
    }

    /**
     * 设置循环次数
     *
     * @param cycles 循环次数（1-30）
     */
    public void setCycles(int cycles) {
        if(cycles<1 || cycles>30)return;
        this.cycles = cycles;
    }

    /**
     * 完整构造方法：设置所有脉冲参数
     *
     * @param start    起始强度
     * @param end      结束强度
     * @param cycles   循环次数
     * @param restTime 休息时间
     */
    public PulseParam(int start, int end, int cycles, int restTime) {
        this.startValue = start;
        this.endValue = end;
        this.cycles = cycles;
        this.restTime = restTime;
        this.scaled = false;
        this.hold = false;
        this.smooth = false;
        updateMode();
    }
}
