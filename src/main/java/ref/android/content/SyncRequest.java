package ref.android.content;

import android.accounts.Account;
import android.os.Bundle;

import ref.RefClass;
import ref.RefField;

public class SyncRequest {
    static {
        RefClass.load(SyncRequest.class, "android.content.SyncRequest");
    }

    public static RefField<Account> mAccountToSync;
    public static RefField<String> mAuthority;
    public static RefField<Bundle> mExtras;
    public static RefField<Boolean> mIsPeriodic;
    public static RefField<Long> mSyncRunTimeSecs;
}
