/*
 * Shows a four-digit PIN screen that must be passed before the clone's splash screen opens. Keypad
 * presses build up the password string, and the four dots are redrawn from its length after each
 * change. The fourth digit schedules a check 100 ms later, which asks a content provider through
 * call("checkLock"). A correct PIN starts PlugSplash and closes this screen. A wrong one clears
 * the entry, vibrates and shakes the dot row.
 */
package com.py.chaos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.util.LocalizedMessages;

public class PluginSafeActivity extends Activity implements View.OnClickListener{
    TextView titleView;
    View pinDot1;
    View pinDot2;
    View pinDot3;
    View pinDot4;
    LinearLayout shakeContainer;

    /**
     * Digits entered so far, 0 to 4 characters. Every change is followed by updatePinDots so the
     * dots stay in step with it.
     */
    private String password = "";
    /**
     * Created when the activity is built, on the thread that builds it, so the posted
     * verifyPassword runs on that same thread and may touch the views.
     */
    Handler handler = new Handler();

    private final static String TAG = PluginSafeActivity.class.getSimpleName();

    private void shakeOnError() {
        // Vibrator pattern in milliseconds, starting with a pause: wait 200, buzz 200, wait 200,
        // buzz 200. A repeat index of -1 plays it once.
        long[] pattern = {200, 200, 200, 200};
        // vibrator is only assigned in onCreate, so this runs only after onCreate.
        vibrator.vibrate(pattern, -1);


        // Slides the container between 50 px right and 50 px left. A 50 ms pass repeated 6 times
        // in REVERSE mode gives seven passes, about 350 ms of swinging.
        TranslateAnimation shakeAnimation = new TranslateAnimation(50, -50, 0, 0);
        shakeAnimation.setInterpolator(new OvershootInterpolator());
        shakeAnimation.setDuration(50);
        shakeAnimation.setRepeatCount(6);
        shakeAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        shakeContainer.startAnimation(shakeAnimation);

    }


    private void deleteLastDigit() {
        int len = password.length();
        // Pressing delete with nothing entered does nothing, which keeps substring from being
        // called with -1.
        if (len == 0) return;
        password = password.substring(0, len - 1);
        updatePinDots();
    }

    /**
     * Reads the digit from the pressed button's tag: a tag of "7" parses to 7 and is appended. A
     * null or non-numeric tag is dropped after the parse error is printed.
     */
    private void appendDigit(Object tag) {
        if (tag == null) return;

        Integer digit = null;
        try {
            digit = Integer.parseInt(tag.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (digit == null) return;

        // Presses after the fourth digit are ignored until verifyPassword clears the entry or a
        // digit is deleted.
        if (password.length() >= 4) {
            return;
        }

        password = password + digit;
        updatePinDots();

        // The check is posted 100 ms later rather than run at once, so the fourth dot is drawn
        // filled before the entry is cleared or the screen closes.
        if (password.length() == 4) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyPassword();
                }
            }, 100);
        }

    }

    private void updatePinDots() {
        // Fills the first len dots and empties the rest. For example, len 2 gives dots 1 and 2
        // selected and dots 3 and 4 unselected. Any length outside 1 to 4, including 0, leaves all
        // four empty.
        int len = password.length();
        if (len == 4) {
            pinDot1.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot2.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot3.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot4.setBackgroundResource(R.drawable.dot_bg_selected);
        } else if (len == 3) {
            pinDot1.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot2.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot3.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot4.setBackgroundResource(R.drawable.dot_bg_unselected);
        } else if (len == 2) {
            pinDot1.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot2.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot3.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot4.setBackgroundResource(R.drawable.dot_bg_unselected);
        } else if (len == 1) {
            pinDot1.setBackgroundResource(R.drawable.dot_bg_selected);
            pinDot2.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot3.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot4.setBackgroundResource(R.drawable.dot_bg_unselected);
        } else {
            pinDot1.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot2.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot3.setBackgroundResource(R.drawable.dot_bg_unselected);
            pinDot4.setBackgroundResource(R.drawable.dot_bg_unselected);

        }
    }

    private void verifyPassword() {
        boolean isCorrect = false;
        try {
            {
                // Sends the entry under key "pwd" to the provider at AccountFiles.uri and reads
                // the boolean "value" from the reply. A null reply, a missing key or any thrown
                // exception all count as a wrong PIN.
                Bundle bundle = new Bundle();
                bundle.putString("pwd", password);
                Bundle result = getContentResolver().call(AccountFiles.uri, "checkLock", null, bundle);
                if (result != null) {
                    isCorrect = result.getBoolean("value", false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isCorrect) {
            openSplash();
        } else {
            // Clearing before redrawing means the next attempt starts again from the first dot.
            password = "";
            updatePinDots();
            shakeOnError();
        }
    }

    /**
     * Obtained in onCreate, used by shakeOnError and cancelled in onStop.
     */
    private Vibrator vibrator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_activity_safe);

        titleView = (TextView)findViewById(R.id.password_title);
        // Title text comes from LocalizedMessages for CRuntime.LANGUAGE, not from a layout string.
        titleView.setText(LocalizedMessages.enterPasscodeText(CRuntime.LANGUAGE));

        pinDot1 = findViewById(R.id.dot_1);
        pinDot2 = findViewById(R.id.dot_2);
        pinDot3 = findViewById(R.id.dot_3);
        pinDot4 = findViewById(R.id.dot_4);

        shakeContainer = (LinearLayout)findViewById(R.id.shake_container);


        // All eleven keypad buttons share this activity as their listener, and onClick tells them
        // apart by view id.
        findViewById(R.id.pin_0).setOnClickListener(this);
        findViewById(R.id.pin_1).setOnClickListener(this);
        findViewById(R.id.pin_2).setOnClickListener(this);
        findViewById(R.id.pin_3).setOnClickListener(this);
        findViewById(R.id.pin_4).setOnClickListener(this);
        findViewById(R.id.pin_5).setOnClickListener(this);
        findViewById(R.id.pin_6).setOnClickListener(this);
        findViewById(R.id.pin_7).setOnClickListener(this);
        findViewById(R.id.pin_8).setOnClickListener(this);
        findViewById(R.id.pin_9).setOnClickListener(this);
        findViewById(R.id.pin_delete).setOnClickListener(this);


        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);


    }
    private void openSplash() {
        // The checkPwd extra is passed as false to PlugSplash.
        Intent intent = new Intent(this, PlugSplash.class);
        intent.putExtra("checkPwd", false);
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack. overridePendingTransition(0, 0),
        // called after startActivity and finish, removes the switch animation.
        finish();
        overridePendingTransition(0, 0);
    }




    @Override
    protected void onStop() {
        super.onStop();

        // Stops any vibration still running once the screen is no longer visible.
        if (vibrator != null) {
            vibrator.cancel();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Each digit button must carry its digit in its tag, because only the tag is passed on.
        // Ids not listed here fall through and do nothing.
        int id = v.getId();
        switch (id) {
            case R.id.pin_0:
            case R.id.pin_1:
            case R.id.pin_2:
            case R.id.pin_3:
            case R.id.pin_4:
            case R.id.pin_5:
            case R.id.pin_6:
            case R.id.pin_7:
            case R.id.pin_8:
            case R.id.pin_9:{
                appendDigit(v.getTag());
                break;
            }

            case R.id.pin_delete: {
                deleteLastDigit();
                break;
            }



        }
    }
}
