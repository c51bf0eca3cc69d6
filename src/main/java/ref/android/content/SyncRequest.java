package ref.android.content;

import android.accounts.Account;

import ref.RefClass;
import ref.RefField;

public class SyncRequest {
    static {
        RefClass.load(SyncRequest.class, "android.content.SyncRequest");
    }

    public static RefField<Account> mAccountToSync;
}
