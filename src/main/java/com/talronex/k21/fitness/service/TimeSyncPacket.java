/*
 * Holds the fields of the time-sync frame. setLimits fills both limits and stamps the start and
 * end with the same current local date, and encodeTimeSync reads them through the getters. The
 * frame is 16 bytes long, or 17 with the split checksum.
 */
package com.talronex.k21.fitness.service;

import java.util.Calendar;
import java.util.Date;

/**
 * Time sync packet.
 */
class TimeSyncPacket extends Packet {
    /**
     * ten
     */
    static final byte CODE_TEN = 0x0A;

    /**
     * Written as a big-endian short, so only its low 16 bits are sent; the right limit keeps only
     * its low byte.
     */
    private int limitLeft;
    private int limitRight;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;

    public TimeSyncPacket() {

    }

    @Override
    public int getLength() {
        return 0x10 + (extended ? 1 : 0);
    }

    @Override
    public int getType() {
        return PacketCodec.CODE_TWO;
    }

    public int getLimitRight() {
        return limitRight;
    }

    public int getEndDay() {
        return endDay;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public int getEndYear() {
        return endYear;
    }

    public int getLimitLeft() {
        return limitLeft;
    }

    public int getStartDay() {
        return startDay;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartYear() {
        return startYear;
    }

    /**
     * The year is stored minus 2000 and the month is shifted from Calendar's zero-based value to 1
     * to 12, so each fits in one byte; for example, Calendar month 0 becomes 1.
     */
    public void setLimits(int left, int right) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        limitLeft = left;
        limitRight = right;
        startYear = year;
        startMonth = month;
        startDay = day;
        endYear = year;
        endMonth = month;
        endDay = day;
    }
}
