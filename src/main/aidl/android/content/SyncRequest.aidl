package android.content;

parcelable SyncRequest;
