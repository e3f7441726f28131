package com.talronex.k23c.fitness.service;

/**
 * 输出通道单元类
 * <p>
 * 表示设备的一个输出通道，包括波形采样、
 * 峰值/基础级别和相位计时。
 */
public class DeviceUnit {
    private int id;
    private String name;
    /** 脉宽 */
    private int channel;
    /** 启用状态 */
    private boolean enabled = true;

    /** 波形数组，100个采样点 */
    private byte[] waveform;
    /** 波形采样起始偏移量 */
    private int offset = 0;
    /** 本阶段已经过的tick数 */
    private int cycleCount = 0;
    /** 相位计时器 */
    private int timer = 0;
    /** 峰值级别 */
    private int peakLevel = 0;
    /** 基础级别 */
    private int baseLevel = 0;
    /** 相位状态（true:峰值阶段, false:基础阶段） */
    private boolean inPhase = true;

    //本通道是否在运行
    private boolean running = false;
    //运行中且峰值级别大于0
    private boolean peaked=false;


    /**
     * 构造输出单元
     *
     * @param id 通道ID
     * @param name 名称
     * @param pulseWidth 脉宽
     * @param waveform 波形数据
     */
    public DeviceUnit( int id, String name, int pulseWidth, byte[] waveform) {
        this.id=id;
        this.name = name;
        this.channel = pulseWidth;
        this.waveform = waveform;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBaseLevel() {
        return baseLevel;
    }

    public int getPeakLevel() {
        return peakLevel;
    }

    public int getPulseWidth(){
        return channel;
    }

    /**
     * 获取指定位置的波形采样值
     * <p>
     * 位置加上offset后取波形数据，超出末尾时取最后一个采样点。
     *
     * @param pos 采样位置（1-100）
     * @return 该位置的波形值，位置无效时为0
     */
    public byte sampleAt(int pos) {
        if(pos<1||pos>100){
            return 0;
        }
        int index=pos+offset;
        byte sample;
        if(index>100){
            // Positions past the end of the 100 samples keep the last sample; the waveform must
            // hold at least 100 bytes.
            sample = waveform[99];
        }else{
            sample = waveform[index-1];
        }
        return sample;
    }

    /**
     * 获取当前波形偏移量
     *
     * @return 偏移量
     */
    public int getOffset() {
        return offset;
    }

    /**
     * 获取单元启用状态
     *
     * @return 启用时为true，禁用时为false
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 获取当前单元是否产生脉冲
     *
     * @return 运行中且峰值级别大于0时为true
     */
    public boolean isPeaked() {
        return peaked;
    }

    /**
     * 获取当前单元是否在运行状态
     *
     * @return 运行中则为true，否则为false
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * 获取当前单元脉冲有效状态
     * <p>
     * 运行中且处于峰值阶段时返回true。
     *
     * @return 如果当前单元脉冲有效则为true，否则为false
     */
    public boolean isActive(){
        return this.running && this.inPhase;
    }

    /**
     * 重启输出单元
     * <p>
     * 重置相位、循环计数，并将计时器设为峰值级别。
     */
    public void restart() {
        this.inPhase = true;
        this.cycleCount = 0;
        // The timer starts at the level of the peak phase it begins in.
        this.timer = peakLevel;
    }

    /**
     * 设置单元启用状态
     *
     * @param enabled 启用时为true，禁用时为false
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * 设置单元运行状态
     * <p>
     * 状态改变时启动则重启单元，停止则清零级别。
     *
     * @param running 是否运行
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setRunning(boolean running) {
        if (this.running != running) {
            this.running = running;
            if (this.running) {
                restart();
            } else {
                // Stopping clears both levels, so restarting needs the levels set again.
                this.peakLevel =0;
                this.baseLevel=0;
            }
            this.peaked = this.running && this.peakLevel > 0;
        }
        return this;
    }

    /**
     * 设置基础级别
     *
     * @param baseLevel 基础级别
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setBaseLevel(int baseLevel) {
        this.baseLevel = baseLevel;
        return this;
    }

    /**
     * 设置峰值级别
     *
     * @param peakLevel 峰值级别
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setPeakLevel(int peakLevel) {
        this.peakLevel = peakLevel;
        this.peaked = this.running && peakLevel>0;
        return this;
    }

    /**
     * 设置脉宽
     *
     * @param pulseWidth 脉宽
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setPulseWidth(int pulseWidth) {
        this.channel = pulseWidth;
        return this;
    }

    /**
     * 设置波形起始偏移量
     * <p>
     * 有效范围：0~10，超出范围时忽略。
     *
     * @param offset 起始偏移量
     * @return 当前单元对象（支持链式调用）
     */
    public DeviceUnit setOffset(int offset) {
        if (offset < 0 || offset > 10) {
            return this;
        }
        this.offset = offset;
        return this;
    }

    /**
     * 前进到下一个tick
     * <p>
     * 第一个tick不递减计时器；之后每tick减10，计时到0时切换峰值/基础相位。
     */
    void tick(){
        // A unit that is not running, or has a zero peak, is frozen: no phase change and no cycle
        // count.
        if(!peaked){
            return;
        }
        boolean justStarted = this.cycleCount == 0; // 是否为本阶段的初始tick
        boolean desireMax = this.inPhase;

        //计时器不超过当前相位的级别
        int limit = desireMax ? peakLevel : baseLevel;
        if(timer>limit){
            timer = limit;
        }

        // With no base level the unit stays in the peak phase and its timer reloads from the peak
        // every peakLevel/10 ticks.
        if (baseLevel == 0) {
            //无基础级别时始终保持峰值相位
            this.inPhase = true;
            if (!justStarted) {
                timer -= 10;
                if (timer <= 0) {
                    timer = peakLevel;
                }
            }
        }else{
            if (!justStarted) {
                timer -= 10;
                if (this.inPhase) {
                    if (timer <= 0) {
                        //进入基础相位
                        this.inPhase = false;
                        this.timer = this.baseLevel;
                    }
                } else {
                    if (timer <= 0) {
                        //回到峰值相位
                        inPhase = true;
                        this.timer = this.peakLevel;
                    }
                }
            }
        }

        cycleCount++;
    }

    public DeviceUnit(int id, String name, int pulseWidth, byte[] waveform, boolean enabled) {
        this(id, name, pulseWidth, waveform);
        this.enabled = enabled;
    }
}
