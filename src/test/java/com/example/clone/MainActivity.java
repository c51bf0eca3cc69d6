package com.example.clone;

import android.app.Activity;

/** The clone app's launcher activity (its APK is built from src/test/clone). */
public class MainActivity extends Activity {
}
