package android.content;

parcelable IntentSender;
