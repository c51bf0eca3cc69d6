package android.content;

parcelable PeriodicSync;
