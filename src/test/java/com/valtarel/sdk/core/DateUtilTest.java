/*
 * Pins DateUtil's clock and date helpers: current times use a 00 to 23 hour, secondsBetween
 * returns the signed difference of two HHmmss times on one base date, and isAfterDate is strict
 * and throws on an empty date.
 */
package com.valtarel.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void hoursRunFrom00To23() {
        // Six and four digit strings whose hour part is limited to 00 through 23.
        assertTrue(DateUtil.getCurrentTime().matches("([01]\\d|2[0-3])\\d{4}"));
        assertTrue(DateUtil.getCurrentHourMinute().matches("([01]\\d|2[0-3])\\d{2}"));
        // Only a leading "00" is read as the kk hour 24, i.e. midnight of baseDate.
        assertEquals(60, DateUtil.secondsBetween("000000", "000100", "20240101"));
        // 10:00:00 to 10:30:15 is 30*60+15 = 1815 seconds, and the reversed pair below gives a
        // negative count.
        assertEquals(1815, DateUtil.secondsBetween("100000", "103015", "20240101"));
        assertEquals(-1800, DateUtil.secondsBetween("093000", "090000", "20240101"));
    }

    @Test
    public void isAfterDateIsStrict() throws Exception {
        assertTrue(DateUtil.isAfterDate("20231231", "20240101"));
        assertFalse(DateUtil.isAfterDate("20240101", "20240101"));
        assertFalse(DateUtil.isAfterDate("20240102", "20240101"));
        assertThrows(Exception.class, () -> DateUtil.isAfterDate("", "20240101"));
    }
}
