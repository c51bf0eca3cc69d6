package com.py.chaos.activities;

import android.content.Intent;
import android.widget.TextView;

import com.py.chaos.Device;
import com.py.chaos.R;
import com.py.chaos.TipFixPluginActivity;
import com.py.chaos.parcel.CPackageLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** The screen that the splash opens when the installed clone's bitness differs from the runtime's. */
@RunWith(RobolectricTestRunner.class)
public class TipFixTest {

    @Test
    public void theTipNamesTheClonesBitnessAndGoesAwayWithoutAClone() throws Exception {
        Device.installClone();
        CPackageLite info = new CPackageLite();
        info.packageName = "com.example.clone";
        info.is64Bit = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipFixPluginActivity.class).putExtra("pluginInfo", info);
        TipFixPluginActivity tip = Robolectric.buildActivity(TipFixPluginActivity.class, intent).setup().get();
        assertTrue(((TextView) tip.findViewById(R.id.tip_game_msg)).getText().toString().contains("Clone is 64-bit"));

        assertTrue(Robolectric.buildActivity(TipFixPluginActivity.class).setup().get().isFinishing());
    }
}
