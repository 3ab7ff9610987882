/*
 * Pins Utility's byte-size text and its random-range helper with worked values.
 */
package com.dranonix.instadownloadernew.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilityTest {

    @Test
    public void byteSizeTakesTheLargestUnitBelow1024WithOneDecimal() {
        assertEquals("0 B", Utility.getStringByteSize(0));
        assertEquals("1023 B", Utility.getStringByteSize(1023));
        assertEquals("1.0 KB", Utility.getStringByteSize(1024));
        assertEquals("1.5 KB", Utility.getStringByteSize(1536));
        assertEquals("1.0 MB", Utility.getStringByteSize(1024 * 1024));
        assertEquals("2.5 MB", Utility.getStringByteSize(5 * 512 * 1024));
        assertEquals("1.0 GB", Utility.getStringByteSize(1024 * 1024 * 1024));
        // Integer.MAX_VALUE is 2^31 - 1 bytes, one byte under 2 GiB, so it rounds to "2.0 GB" at
        // one decimal.
        assertEquals("2.0 GB", Utility.getStringByteSize(Integer.MAX_VALUE));
    }

    @Test
    public void randomNumberStaysInRangeAndReachesBothEnds() {
        boolean low = false;
        boolean high = false;
        // With 1000 draws from three values, missing one end has a chance of about (2/3)^1000.
        for (int i = 0; i < 1000; i++) {
            int n = Utility.getRandomNumberInRange(3, 5);
            assertTrue(n >= 3 && n <= 5);
            low |= n == 3;
            high |= n == 5;
        }
        assertTrue(low && high);
        // The splash logs the range of an empty list, 0 to -1, on every start.
        assertEquals(0, Utility.getRandomNumberInRange(0, -1));
        assertEquals(7, Utility.getRandomNumberInRange(7, 7));
    }
}
