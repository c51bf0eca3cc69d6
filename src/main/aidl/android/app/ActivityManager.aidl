package android.app;

parcelable ActivityManager.RunningServiceInfo;
