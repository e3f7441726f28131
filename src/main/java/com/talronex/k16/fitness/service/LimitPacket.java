/*
 * Outgoing limit frame: two limit values plus two copies of the current date, which
 * PacketCodec.encodeLimit lays out in 16 bytes, or 17 when the checksum is split into nibbles.
 */
package com.talronex.k16.fitness.service;

import java.util.Calendar;
import java.util.Date;

class LimitPacket extends Packet {
    static final byte TYPE_LIMIT = 0x0A;

    private int limit1;
    private int limit2;
    private int year;
    private int month;
    private int day;
    private int updateYear;
    private int updateMonth;
    private int updateDay;


    @Override
    public int getType() {
        return PacketCodec.MODE_SET;
    }

    @Override
    public int getLength() {
        int length = 16 + (hexChecksum ? 1 : 0);
        return length;
    }

    public int getLimit2() {
        return limit2;
    }

    public int getUpdateDay() {
        return updateDay;
    }

    public int getUpdateMonth() {
        return updateMonth;
    }

    public int getUpdateYear() {
        return updateYear;
    }

    public int getLimit1() {
        return limit1;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * Both date triples get the same local date. The year is stored as an offset from 2000 so it
     * fits in one byte. The month is shifted by one because Calendar.MONTH starts at 0, so 0
     * becomes 1.
     */
    public void setLimits(int limit1, int limit2) {
        int m;
        int d;
        int y;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        y = calendar.get(Calendar.YEAR) - 2000;
        m = calendar.get(Calendar.MONTH) + 1;
        d = calendar.get(Calendar.DAY_OF_MONTH);

        this.limit1 = limit1;
        this.limit2 = limit2;
        this.year = y;
        this.month = m;
        this.day = d;
        this.updateYear = y;
        this.updateMonth = m;
        this.updateDay = d;
    }
}
