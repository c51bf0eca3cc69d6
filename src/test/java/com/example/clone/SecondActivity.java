package com.example.clone;

import android.app.Activity;

/** The clone app's second activity. */
public class SecondActivity extends Activity {
}
