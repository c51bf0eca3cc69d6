package com.py.chaos.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void packageListSurvivesParcel() {
        CPackageLite lite = new CPackageLite();
        lite.packageName = "com.example.clone";
        lite.versionCode = 7;
        lite.disabledComponents.add("com.example.clone.Hidden");
        lite.componentStates.put("com.example.clone.Main", false);
        Parcel parcel = Parcel.obtain();
        new CParceledListSlice<>(Arrays.asList(lite)).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CPackageLite back = (CPackageLite) CParceledListSlice.CREATOR.createFromParcel(parcel).getList().get(0);
        parcel.recycle();
        assertEquals("com.example.clone", back.packageName);
        assertEquals(7, back.versionCode);
        assertTrue(back.disabledComponents.contains("com.example.clone.Hidden"));
        assertFalse(back.componentStates.get("com.example.clone.Main"));
    }
}
