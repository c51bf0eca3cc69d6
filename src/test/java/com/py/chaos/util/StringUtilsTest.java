package com.py.chaos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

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

    @Test
    public void copyOnWriteMapEntryRemovedWhileSharedLetsTheIterationGoOn() {
        CopyOnWriteMap<String, Integer> map = new CopyOnWriteMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.shared = true;
        assertTrue(map.entrySet().removeIf(e -> e.getKey().equals("a")));
        assertEquals(Collections.singletonMap("b", 2), map);
    }

    @Test
    public void splashTextsSayWhatTheyMeanInEachLanguage() {
        assertEquals("Participate in official events\nFree service extension", LocalizedMessages.featureDescription(0, "en"));
        for (String language : new String[]{"pt", "ar", "ru", "es"}) {
            assertNotEquals(language, LocalizedMessages.startingWaitText(language), LocalizedMessages.localStorageDeniedText(language));
        }
    }

    @Test
    public void iconOfANonBitmapDrawableFillsTheIcon() {
        Drawable drawable = new ColorDrawable(0xffff0000);
        int size = IconUtils.createIcon(drawable, RuntimeEnvironment.getApplication()).getWidth();
        assertEquals(size, drawable.getBounds().width());
        assertEquals(size, drawable.getBounds().height());
    }
}
