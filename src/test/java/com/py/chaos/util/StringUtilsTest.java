package com.py.chaos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void hexPaddingAndSubstring() {
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x10}, StringUtils.hexToBytes("0a ff 10"));
        assertEquals("0042", StringUtils.padLeftInt(42, 4));
        assertEquals("000", StringUtils.padLeft(null, 3));
        assertEquals("b.c", StringUtils.substringAfter("a:b.c", ":"));
        assertEquals("abc", StringUtils.substringAfter("abc", "/"));
    }
}
