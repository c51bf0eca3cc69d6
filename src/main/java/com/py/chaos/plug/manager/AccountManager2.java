/*
 * Wraps the account service reached through ManagerBase so that a plugin's account calls pass
 * through ActionFilter before they reach it. Almost every per-account method first calls
 * ActionFilter.isFilteredAccountType with strict set to false. A filtered type is answered locally
 * with null, false, -1, an empty map or an ERROR_CODE_CANCELED callback, and the service is never
 * called. Calls that do reach the service catch RemoteException and fall back to the same neutral
 * values. List-returning calls fetch everything first and then drop filtered entries with the
 * private filter helpers, which test with strict set to true or with each entry's own flag.
 */
package com.py.chaos.plug.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.py.chaos.filter.ActionFilter;
import com.py.chaos.host.ipc.ICAccountManager;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.StubAccount;
import com.py.chaos.plug.PlugClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AccountManager2 extends ManagerBase<ICAccountManager>{

    public AccountManager2() {
        super(StubIntents.ACCOUNT_SERVICE);
    }

    /**
     * Single shared instance, created by getInstance on first use; its constructor fetches the
     * service and registers for binder-death notices through ManagerBase.
     */
    static AccountManager2 instance;

    public static AccountManager2 getInstance() {
        // Locking on the class means concurrent first calls construct and register only one
        // instance.
        synchronized (AccountManager2.class) {
            if (instance == null) {
                instance = new AccountManager2();
            }
            return instance;
        }
    }



    // Drops accounts whose type is filtered out for the plugin
    private static Account[] filterAccounts(Account[] accounts) {
        // Null and empty arrays come back unchanged, so a null from the service stays null.
        // Otherwise a new array holds the surviving accounts in their original order, each type
        // tested with strict set to true.
        if(accounts != null && accounts.length != 0) {
            ArrayList<Account> list = new ArrayList<>();
            for(Account account : accounts) {
                if(!ActionFilter.isFilteredAccountType(account.type, true)) {
                    list.add(account);
                }
            }

            accounts = list.toArray(new Account[0]);
        }

        return accounts;
    }

    /**
     * Filters the same way as filterAccounts, except that each StubAccount carries its own
     * strictFilter flag, which decides how strictly its type is matched. Null or empty input comes
     * back as is.
     */
    private static StubAccount[] filterStubAccounts(StubAccount[] accounts) {
        if(accounts == null || accounts.length == 0) {
            return accounts;
        } else {
            ArrayList<StubAccount> list = new ArrayList<>();
            for(StubAccount account : accounts) {
                if(!ActionFilter.isFilteredAccountType(account.type, account.strictFilter)) {
                    list.add(account);
                }
            }

            accounts = list.toArray(new StubAccount[0]);
            return accounts;
        }
    }

    // Drops authenticators whose account type or package is filtered out
    private static AuthenticatorDescription[] filterAuthenticatorDescriptions(AuthenticatorDescription[] descriptions) {
        // Null or empty input comes back unchanged; an entry survives only if neither its account
        // type (tested strictly) nor its authenticator package is filtered.
        if(descriptions == null || descriptions.length == 0) {
            return descriptions;
        } else {
            ArrayList<AuthenticatorDescription> list = new ArrayList<>();
            for(AuthenticatorDescription description : descriptions) {
                if(!ActionFilter.isFilteredAccountType(description.type, true) && !ActionFilter.isFilteredPackage(description.packageName)) {
                    list.add(description);
                }
            }

            descriptions = list.toArray(new AuthenticatorDescription[0]);
            return descriptions;
        }
    }

    /**
     * Asks the service directly with no ActionFilter check; a RemoteException reports the type as
     * unmanaged.
     */
    public boolean isManagedAccount2(String accountType) {
        try {
            return bindDaemon().isManagedAccount(accountType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A filtered type yields null, the same value as a missing token or a failed call, so the
     * caller cannot tell these cases apart.
     */
    public String peekAuthToken2(Account account, String authTokenType) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return null;
            }

            return bindDaemon().peekAuthToken(account, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback-style calls report a filtered type through response.onError and return. The check
     * sits in its own try that catches any Exception, so a failure there, including onError
     * throwing, ends the call without forwarding it to the service.
     */
    public void removeAccountAsUser2(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // Only RemoteException is handled here; the outcome reaches the caller through
            // response, not through a return value.
            bindDaemon().removeAccountAsUser(response,account, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false both for a filtered type and for a failed remote call.
     */
    public boolean removeAccountExplicitly2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return false;
            }

            return bindDaemon().removeAccountExplicitly(account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void renameAccount2(IAccountManagerResponse response, Account account, String newName) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            bindDaemon().renameAccount(response,account, newName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean setAccountVisibility2(Account account, String packageName, int visibility) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return false;
            }

            return bindDaemon().setAccountVisibility(account,packageName, visibility);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Setters return silently when the type is filtered, so the write is dropped with no sign to
     * the caller.
     */
    public void setAuthToken2(Account account, String authTokenType, String authToken) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return;
            }

            bindDaemon().setAuthToken(account,authTokenType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPassword2(Account account, String password) {
        // This check sits outside the try, but only RemoteException is caught either way, so the
        // behaviour matches the other setters.
        if(ActionFilter.isFilteredAccountType(account.type, false)) {
            return;
        }

            try {
                bindDaemon().setPassword(account, password);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

    }

    public void setUserData2(Account account, String key, String value) {

            try {
                if(ActionFilter.isFilteredAccountType(account.type, false)) {
                    return;
                }

                bindDaemon().setUserData(account,key, value);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    }

    /**
     * Same two-stage pattern as removeAccountAsUser2: the filter check with onError first, then
     * the forward, with options passed through unchanged.
     */
    public void updateCredentials2(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            bindDaemon().updateCredentials(response,account, authTokenType, expectActivityLaunch, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public boolean accountAuthenticated2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return false;
            }

            return bindDaemon().accountAuthenticated(account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void addAccount2(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        // Here the type arrives as a string rather than an Account. Only the onError call is
        // inside the try, and the method returns after it whether or not onError succeeded.
        if(ActionFilter.isFilteredAccountType(accountType, false)) {
            try {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            bindDaemon().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A filtered type refuses the add with false, the same value a failed remote call gives.
     */
    public boolean addAccountExplicitly2(Account account, String password, Bundle extras) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return false;
            }
            return bindDaemon().addAccountExplicitly(account, password, extras);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * visibility is a raw Map handed to the service unchanged.
     */
    public boolean addAccountExplicitlyWithVisibility2(Account account, String password, Bundle extras, Map visibility) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return false;

            }

            return bindDaemon().addAccountExplicitlyWithVisibility(account, password, extras, visibility);
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;

    }

    public void clearPassword2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return;
            }

            bindDaemon().clearPassword(account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void confirmCredentialsAsUser2(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            bindDaemon().confirmCredentialsAsUser(response,account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
}

    public void editProperties2(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        try {
            if(ActionFilter.isFilteredAccountType(accountType, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            bindDaemon().editProperties(response,accountType, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is returned both for a filtered type and for a failed call, so callers have to read it as
     * "no answer".
     */
    public int getAccountVisibility2(Account account, String packageName) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return -1;
            }

            return bindDaemon().getAccountVisibility(account, packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * There is no check up front: the service returns every account for accountType and
     * filterAccounts removes filtered types afterwards. A failed call gives an empty array, but a
     * null from the service passes through as null.
     */
    public Account[] getAccounts2(String accountType) {
        try {
            return filterAccounts(bindDaemon().getAccounts(accountType));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new Account[0];
    }

    /**
     * A filtered type and a RemoteException both give a new empty LinkedHashMap; the failure is
     * not printed.
     */
    public Map getAccountsAndVisibilityForPackage2(String packageName, String accountType) {
        try {
            if(ActionFilter.isFilteredAccountType(accountType, false)) {
                return new LinkedHashMap();
            }

            return bindDaemon().getAccountsAndVisibilityForPackage(packageName, accountType);
        } catch (RemoteException e) {
            return new LinkedHashMap();
        }
    }

    public void getAccountsByFeatures2(IAccountManagerResponse response, String accountType, String[] features) {
        try {
            if(ActionFilter.isFilteredAccountType(accountType, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            bindDaemon().getAccountsByFeatures(response, accountType, features);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like getAccounts2, but filtering uses each StubAccount's own strictFilter flag; a
     * failure gives an empty array.
     */
    public StubAccount[] getAccountsDetail2(String accountType) {
        try {
            return filterStubAccounts(bindDaemon().getAccountsDetail(accountType));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new StubAccount[0];
    }

    /**
     * Unlike the other callback calls, this filter check sits outside any try, and the forwarded
     * call adds PlugClient.getCPid() as its first argument.
     */
    public void getAuthToken2(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) {
        if(ActionFilter.isFilteredAccountType(account.type, false)) {
            try {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The first attempt catches any Exception, not only RemoteException. The retry
                // goes through bindDaemon again, which fetches the service anew if onBinderDied
                // cleared it in between.
                bindDaemon().getAuthToken(PlugClient.getCPid(), response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
            } catch (Exception e) {
                // one retry after a failed call
                try {
                    // A RemoteException on the retry is dropped silently, and response then gets
                    // no callback from this method.
                    bindDaemon().getAuthToken( PlugClient.getCPid(), response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
                } catch (RemoteException e2) {
                }
            }
        }
    }


    public void getAuthTokenLabel2(IAccountManagerResponse response, String accountType, String authTokenType) {
        try {
            if(ActionFilter.isFilteredAccountType(accountType, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // A failed forward is swallowed without being printed.
            bindDaemon().getAuthTokenLabel(response, accountType, authTokenType);
        } catch (RemoteException e) {
        }
    }

    /**
     * Asks the service for all authenticator types, then removes entries whose type or package is
     * filtered; a failure returns an empty array.
     */
    public AuthenticatorDescription[] getManagedAuthenticatorTypes() {
        try {
            return filterAuthenticatorDescriptions(bindDaemon().getManagedAuthenticatorTypesAsUser());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new AuthenticatorDescription[0];
    }

    /**
     * A filtered type and a failed call both give an empty HashMap, and the failure is not
     * printed.
     */
    public Map getPackagesAndVisibilityForAccount2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {

                return new HashMap();

            }

            return bindDaemon().getPackagesAndVisibilityForAccount(account);
        } catch (RemoteException e) {
            return new HashMap();

        }
    }

    /**
     * Returns null for a filtered type, a missing password or a failed call alike; failures are
     * not printed.
     */
    public String getPassword2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return null;
            }

            return bindDaemon().getPassword(account);
        } catch (RemoteException e) {
            return null;

        }
    }

    public String getPreviousName2(Account account) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return null;
            }

            return bindDaemon().getPreviousName(account);
        } catch (RemoteException e) {
            return null;

        }
    }

    public String getUserData2(Account account, String key) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                return null;
            }

            return bindDaemon().getUserData(account, key);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void hasFeatures2(IAccountManagerResponse response, Account account, String[] features) {
        try {
            if(ActionFilter.isFilteredAccountType(account.type, false)) {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "account.type does not exist");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            bindDaemon().hasFeatures(response, account, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the account type as a plain string; a filtered type drops the invalidation silently.
     */
    public void invalidateAuthToken2(String accountType, String authToken) {
        try {
            if(ActionFilter.isFilteredAccountType(accountType, false)) {
                return;
            }
            bindDaemon().invalidateAuthToken(accountType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Delegates to isManagedAccount2 with the account's type, so it too skips the ActionFilter
     * check.
     */
    public boolean isAccountManaged(Account account) {
        return this.isManagedAccount2(account.type);
    }
}
