package ref.android.accounts;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class AccountManager {
    static {
        RefClass.load(AccountManager.class, "android.accounts.AccountManager");
    }

    public static RefField<IInterface> mService;
}
