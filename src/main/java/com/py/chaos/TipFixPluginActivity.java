/*
 * Tells the user that a cloned app's 32-/64-bit build does not match the host kernel, and offers
 * to fix it in the parent app. It reads a CPackageLite from the "pluginInfo" extra. It closes at
 * once if the extra is absent or the package cannot be found through PackageManager. Otherwise it
 * fills the title and message with the app's label. The top button opens the parent package with a
 * "fixpkg" extra, and both buttons close this screen.
 */
package com.py.chaos;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.CPackageLite;

public class TipFixPluginActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_activity_tip_fix);

        CPackageLite info = getIntent().getParcelableExtra("pluginInfo");
        if (info == null){
            finish();
            return;
        }
        ApplicationInfo app = null;
        try {
            // NameNotFoundException is thrown when the package is not installed. It is caught, so
            // app stays null and the check below closes the screen.
            app = getPackageManager().getApplicationInfo(info.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (app == null){
            finish();
            return;
        }

        findViewById(R.id.tip_game_bottom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        TextView msgTV = (TextView)findViewById(R.id.tip_game_msg);
        TextView titleTV = (TextView)findViewById(R.id.tip_game_title);
        CharSequence label = app.loadLabel(getPackageManager());
        // is64Bit picks the message: the two branches differ only in which bitness they name for
        // the kernel and for the app.
        if (info.is64Bit){
            titleTV.setText("Please fix this app");
            msgTV.setText("Your " + CRuntime.hostAppName + " kernel is 32-bit，" + "and " + label + " is 64-bit, please go to open Clone App to fix the avatar as a 64-bit kernel. Do you want to fix it?");
        }else  {
            titleTV.setText("Please fix this app");
            msgTV.setText("Your " + CRuntime.hostAppName + " kernel is 64-bit，" + "and " + label + " is 32-bit, please go to open Clone App to fix the avatar as a 64-bit kernel. Do you want to fix it?");
        }
        findViewById(R.id.tip_game_top_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getLaunchIntentForPackage returns null when the parent package has no
                    // launchable activity. The resulting exception is caught, and the screen still
                    // finishes afterwards.
                    Intent pkgIntent = getPackageManager().getLaunchIntentForPackage(CRuntime.PARENT_PACKAGE);
                    pkgIntent.putExtra("fixpkg", CRuntime.hostPkgName);
                    // setFlags replaces any flags the launch intent already had with
                    // FLAG_ACTIVITY_CLEAR_TOP alone.
                    pkgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(pkgIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}
