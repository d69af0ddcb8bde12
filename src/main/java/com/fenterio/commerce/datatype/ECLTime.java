/*
 * Mutable hour and minute pair with value equality and an "HH:mm" text form.
 */
package com.fenterio.commerce.datatype;

import java.util.Objects;

public class ECLTime {

    private static final Class timeClass = ECLTime.class;

    private int hour;
    private int minute;

    public ECLTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares against the exact ECLTime class, so an instance of a subclass never equals an
        // ECLTime.
        if (o == null || timeClass != o.getClass()) return false;
        ECLTime eclTime = (ECLTime) o;
        return (hour == eclTime.hour) && (minute == eclTime.minute);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute);
    }

    @Override
    public String toString() {
        // Zero-pads each part to at least two digits with no range check: hour 9 and minute 5 give
        // "09:05", and hour 123 gives "123:05".
        String hourStr = String.format("%02d", hour);
        String minuteStr = String.format("%02d", minute);

        return hourStr + ":" + minuteStr;
    }
}
