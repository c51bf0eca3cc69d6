package com.py.chaos.plug.stub;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;

import com.py.chaos.R;

// The host's chooser, started in place of a clone's ACTION_CHOOSER: offers the chooser's target intent like IntentResolverActivity.
public class ChooserActivityStub extends IntentResolverActivity {

    public static boolean isChooserIntent(Intent intent) {
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_INTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent chooser = getIntent();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        CharSequence title = chooser.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = getResources().getText(R.string.choose_open);
        }
        Parcelable[] extraIntents = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent[] initialIntents = null;
        if (extraIntents != null) {
            initialIntents = new Intent[extraIntents.length];
            for (int i = 0; i < extraIntents.length; i++) {
                if (extraIntents[i] instanceof Intent) {
                    initialIntents[i] = (Intent) extraIntents[i];
                }
            }
        }
        showChooser(savedInstanceState, target, title, initialIntents, null, false);
    }

    /** tells the clone which target was chosen, if it asked to know */
    @Override
    public void onComponentPicked(ComponentName componentName) {
        IntentSender sender = getIntent().getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        if (sender != null) {
            try {
                sender.sendIntent(this, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, componentName), null, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
}
