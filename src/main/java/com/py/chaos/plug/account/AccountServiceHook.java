/*
 * Intercepts the account-service binder calls made through this process's account manager and
 * decides, per method name, whether the internal account backend answers or the call is handed to
 * the base MethodHook behaviour. install builds the handler and puts its proxy into the account
 * manager's service field, so later calls reach the hooks table that installHooks fills. Most
 * handlers cast positional arguments, ask the backend whether the account or account type is
 * managed, and if so set a result and return true. Otherwise some handlers first rewrite the
 * caller's package to the host package. Account lists and authenticator types are filtered through
 * AccountFilter.
 */
package com.py.chaos.plug.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.core.AccountFilter;
import com.py.chaos.parcel.StubAccount;
import com.py.chaos.plug.manager.AccountManager2;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import ref.android.accounts.AccountManager;
import ref.android.accounts.IAccountManager;

/**
 * Proxies the system account service and routes calls for managed accounts
 * and account types to the internal backend.
 */
public class AccountServiceHook extends ServiceProxyHandler {

    /**
     * Set by install and replaced on every later install; it keeps the handler whose proxy was
     * placed into the account manager reachable from static code.
     */
    static AccountServiceHook instance;

    public AccountServiceHook(Context context) {
        // Hands the base class the stub's asInterface reference and the account service name;
        // Context.ACCOUNT_SERVICE is the string "account", the same name used in install and
        // getServiceName.
        super(context, IAccountManager.Stub.asInterface, Context.ACCOUNT_SERVICE);
    }

    public static AccountManager2 getBackend() {
        // Handlers call this on every operation instead of caching the backend, so each call goes
        // to whatever AccountManager2.getInstance returns at that moment.
        return AccountManager2.getInstance();
    }

    public static void install(Context context) {
        // The instance has to be assigned before the next line, because that line asks it for the
        // proxy.
        instance = new AccountServiceHook(context);
        // Writes the proxy into the mService field of the manager that this context returns for
        // "account", using the ref reflection wrapper. Calls made after this on that manager go
        // through the proxy and the hooks below.
        AccountManager.mService.set(context.getSystemService("account"), instance.getServiceProxy());
    }

    @Override
    public String getServiceName() {
        // Must stay equal to the name given to the constructor, since both identify the same
        // system service.
        return "account";
    }

    @Override
    public void installHooks() {
        // Keys are binder method names. A method with no entry here gets no handler from this
        // class.
        hooks.put("getAccountsForPackage", new GetAccountsForPackageHandler());
        hooks.put("getAccountsByTypeForPackage", new GetAccountsByTypeForPackageHandler());
        hooks.put("getAccounts", new GetAccountsHandler());
        hooks.put("getAccountsAsUser", new GetAccountsAsUserHandler());
        hooks.put("getAccountsByFeatures", new GetAccountsByFeaturesHandler());
        hooks.put("addAccount", new AddAccountHandler());
        // The same handler is also registered under the key addAcount, so a method with that exact
        // name is handled like addAccount.
        hooks.put("addAcount", new AddAccountHandler());
        // addAccountAsUser reuses AddAccountHandler's argument positions 0 to 5 and only reports a
        // different name.
        hooks.put("addAccountAsUser", new AddAccountAsUserHandler());
        hooks.put("addAccountExplicitly", new AddAccountExplicitlyHandler());
        hooks.put("addAccountExplicitlyWithVisibility", new AddAccountExplicitlyWithVisibilityHandler());
        hooks.put("removeAccount", new RemoveAccountHandler());
        // Like addAccountAsUser, this reuses the parent handler's argument layout, here positions
        // 0 to 2.
        hooks.put("removeAccountAsUser", new RemoveAccountAsUserHandler());
        hooks.put("removeAccountExplicitly", new RemoveAccountExplicitlyHandler());
        hooks.put("renameAccount", new RenameAccountHandler());
        hooks.put("getPreviousName", new GetPreviousNameHandler());
        hooks.put("getPassword", new GetPasswordHandler());
        hooks.put("setPassword", new SetPasswordHandler());
        hooks.put("clearPassword", new ClearPasswordHandler());
        hooks.put("getUserData", new GetUserDataHandler());
        hooks.put("setUserData", new SetUserDataHandler());
        hooks.put("invalidateAuthToken", new InvalidateAuthTokenHandler());
        hooks.put("peekAuthToken", new PeekAuthTokenHandler());
        hooks.put("setAuthToken", new SetAuthTokenHandler());
        hooks.put("getAuthToken", new GetAuthTokenHandler());
        hooks.put("getAuthTokenLabel", new GetAuthTokenLabelHandler());
        hooks.put("hasFeatures", new HasFeaturesHandler());
        hooks.put("editProperties", new EditPropertiesHandler());
        hooks.put("updateCredentials", new UpdateCredentialsHandler());
        hooks.put("confirmCredentials", new ConfirmCredentialsHandler());
        // confirmCredentialsAsUser shares ConfirmCredentialsHandler, which reads only positions 0
        // to 3, so any extra trailing arguments are ignored.
        hooks.put("confirmCredentialsAsUser", new ConfirmCredentialsHandler());
        hooks.put("accountAuthenticated", new AccountAuthenticatedHandler());
        hooks.put("getAuthenticatorTypes", new GetAuthenticatorTypesHandler());
        hooks.put("getAccountVisibility", new GetAccountVisibilityHandler());
        hooks.put("setAccountVisibility", new SetAccountVisibilityHandler());
        hooks.put("getAccountsAndVisibilityForPackage", new GetAccountsForPackageVisibilityHandler());
        hooks.put("getPackagesAndVisibilityForAccount", new GetPackagesForAccountHandler());
        // The listener calls get no account logic here, only an ArgPkgHook constructed with 1.
        hooks.put("registerAccountListener", new ArgPkgHook(1));
        hooks.put("unregisterAccountListener", new ArgPkgHook(1));
    }

    /**
     * The account is matched by object here, so a managed account gets its package-to-visibility
     * data only from the backend.
     */
    private static class GetPackagesForAccountHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            // When the account is not managed, MethodHook's default beforeInvoke decides what
            // happens, and the system service keeps handling the call.
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().getPackagesAndVisibilityForAccount2(account));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Routing depends on args[1], the account type, and not on any single account. Every account
     * of a managed type is answered by the backend for the package in args[0].
     */
    private static class GetAccountsForPackageVisibilityHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            String packageName = (String) args[0];
            String accountType = (String) args[1];
            if (getBackend().isManagedAccount2(accountType)) {
                setResult(getBackend().getAccountsAndVisibilityForPackage2(packageName, accountType));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class SetAccountVisibilityHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String packageName = (String) args[1];
            // The cast unboxes args[2]; a null or non-Integer value throws here before the managed
            // check runs.
            int visibility = (int) args[2];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().setAccountVisibility2(account, packageName, visibility));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class GetAccountVisibilityHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String packageName = (String) args[1];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().getAccountVisibility2(account, packageName));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * For managed accounts, the password, extras and the raw visibility Map from args[3] go to the
     * backend unchanged. Unmanaged accounts reach the system service with no argument rewriting.
     */
    private static class AddAccountExplicitlyWithVisibilityHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];
            Map map = (Map) args[3];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().addAccountExplicitlyWithVisibility2(account, password, extras, map));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Works on the system's answer after the call instead of before it. Managed authenticators are
     * never added to the list; their types only change how each system entry is judged.
     */
    private class GetAuthenticatorTypesHandler extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context context) {
            AuthenticatorDescription[] descriptions = (AuthenticatorDescription[]) result;
            AuthenticatorDescription[] managed = getBackend().getManagedAuthenticatorTypes();
            // Holds the managed types, so each system entry can be tested in constant time.
            HashSet<String> set = new HashSet<>();
            for (AuthenticatorDescription authenticator : managed) {
                set.add(authenticator.type);
            }
            // keep only the system authenticators whose type is not hidden
            HashSet<AuthenticatorDescription> filtered = new HashSet<>();
            for (AuthenticatorDescription description : descriptions) {
                // outside is true when the system type has no managed counterpart. Example: the
                // system returns types A and B and the backend manages B; A is checked with
                // outside=true and B with outside=false.
                boolean outside = !set.contains(description.type);
                if (!AccountFilter.isHidden(description.type, outside)) {
                    filtered.add(description);
                }
            }
            Object visible = filtered.toArray(new AuthenticatorDescription[0]);
            // The base afterInvoke sees the filtered array, but its return value is ignored; the
            // caller always gets the filtered array.
            super.afterInvoke(who, method, args, visible, context);
            return visible;
        }
    }

    private static class AccountAuthenticatedHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().accountAuthenticated2(account));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * The backend receives the caller's response object, and the binder call itself yields null,
     * so results reach the caller through that response.
     */
    private static class ConfirmCredentialsHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            Bundle extras = (Bundle) args[2];
            boolean expectActivityLaunch = (boolean) args[3];
            if (getBackend().isAccountManaged(account)) {
                getBackend().confirmCredentialsAsUser2(accountManagerResponse, account, extras, expectActivityLaunch);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class UpdateCredentialsHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authtokenType = (String) args[2];
            // expectActivityLaunch is unboxed from args[3]; authtokenType and options come from
            // positions 2 and 4, in the order the backend method takes them.
            boolean expectActivityLaunch = (boolean) args[3];
            Bundle options = (Bundle) args[4];
            if (getBackend().isAccountManaged(account)) {
                getBackend().updateCredentials2(accountManagerResponse, account, authtokenType, expectActivityLaunch, options);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Routing depends on the account type in args[1], because this call names no specific account.
     */
    private static class EditPropertiesHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            boolean expectActivityLaunch = (boolean) args[2];
            if (getBackend().isManagedAccount2(accountType)) {
                getBackend().editProperties2(accountManagerResponse, accountType, expectActivityLaunch);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class HasFeaturesHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String[] features = (String[]) args[2];
            if (getBackend().isAccountManaged(account)) {
                getBackend().hasFeatures2(accountManagerResponse, account, features);
                setResult(null);
                return true;
            }
            // For unmanaged accounts, on releases where SdkChecks.passesCallingPackage holds, the
            // last argument is replaced with the host package. This only works while the package
            // is the final parameter.
            if (SdkChecks.passesCallingPackage())
                args[args.length - 1] = getHostPkg();
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class GetAuthTokenLabelHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            if (getBackend().isManagedAccount2(accountType)) {
                getBackend().getAuthTokenLabel2(accountManagerResponse, accountType, authTokenType);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Six positional arguments are read up front, so args must have at least six entries even when
     * the account turns out to be unmanaged.
     */
    private static class GetAuthTokenHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String authTokenType = (String) args[2];
            boolean notifyOnAuthFailure = (boolean) args[3];
            boolean expectActivityLaunch = (boolean) args[4];
            Bundle options = (Bundle) args[5];
            if (getBackend().isAccountManaged(account)) {
                getBackend().getAuthToken2(accountManagerResponse, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
                setResult(null);
                return true;
            }
            // Unmanaged requests have androidPackageName set to the host package inside the
            // caller's own options Bundle, changing that Bundle in place. A null Bundle is passed
            // through untouched.
            if (options != null)
                options.putString("androidPackageName", getHostPkg());
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class SetAuthTokenHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            String authToken = (String) args[2];
            if (getBackend().isAccountManaged(account)) {
                getBackend().setAuthToken2(account, authTokenType, authToken);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * A managed account's cached token comes only from the backend, so tokens stored through
     * SetAuthTokenHandler are read back here and not from the system service.
     */
    private static class PeekAuthTokenHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String authTokenType = (String) args[1];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().peekAuthToken2(account, authTokenType));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Invalidation is keyed by account type, so a token under a managed type is removed from the
     * backend and never sent to the system service.
     */
    private static class InvalidateAuthTokenHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            String accountType = (String) args[0];
            String authToken = (String) args[1];
            if (getBackend().isManagedAccount2(accountType)) {
                getBackend().invalidateAuthToken2(accountType, authToken);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Writes for managed accounts go to the backend and the call yields null. GetUserDataHandler
     * reads from the same backend, so both must keep the same managed check.
     */
    private static class SetUserDataHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String key = (String) args[1];
            String value = (String) args[2];
            if (getBackend().isAccountManaged(account)) {
                getBackend().setUserData2(account, key, value);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class GetUserDataHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String key = (String) args[1];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().getUserData2(account, key));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Clearing has no return value to pass on, so a managed account gets null after the backend
     * drops its password.
     */
    private static class ClearPasswordHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            if (getBackend().isAccountManaged(account)) {
                getBackend().clearPassword2(account);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * The annotation only affects lint's API-level checks; the method behaves the same at runtime.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class SetPasswordHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            if (getBackend().isAccountManaged(account)) {
                getBackend().setPassword2(account, password);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class GetPasswordHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            // Only managed accounts are answered here, so the backend never returns a password for
            // an account it does not manage.
            Account account = (Account) args[0];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().getPassword2(account));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * The previous name comes from the backend, which has to record it during renameAccount2 for
     * this to return anything.
     */
    private static class GetPreviousNameHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().getPreviousName2(account));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * The rename result is delivered through the response object in args[0], and the call itself
     * yields null.
     */
    private static class RenameAccountHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            String newName = (String) args[2];
            if (getBackend().isAccountManaged(account)) {
                getBackend().renameAccount2(accountManagerResponse, account, newName);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * The backend's return value becomes the call's result for managed accounts, unlike
     * ClearPasswordHandler, which yields null.
     */
    private static class RemoveAccountExplicitlyHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().removeAccountExplicitly2(account));
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class AddAccountExplicitlyHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account account = (Account) args[0];
            String password = (String) args[1];
            Bundle extras = (Bundle) args[2];
            if (getBackend().isAccountManaged(account)) {
                setResult(getBackend().addAccountExplicitly2(account, password, extras));
                return true;
            }
            // For unmanaged accounts, when SdkChecks.addAccountPassesCallingPackage holds, args[3]
            // is overwritten with the host package before the call goes on.
            if (SdkChecks.addAccountPassesCallingPackage())
                args[3] = getHostPkg();
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class RemoveAccountHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse accountManagerResponse = (IAccountManagerResponse) args[0];
            Account account = (Account) args[1];
            // args[2] is read only when SdkChecks says that release's signature carries the
            // activity flag; otherwise the flag is taken as false and args[2] is never touched.
            boolean expectActivityLaunch = SdkChecks.removeAccountHasActivityFlag() ? (boolean) args[2] : false;
            if (getBackend().isAccountManaged(account)) {
                getBackend().removeAccountAsUser2(accountManagerResponse, account, expectActivityLaunch);
                setResult(null);
                return true;
            }
            // Any exception from the base handler is printed and the method returns false instead
            // of propagating it, so errors in the default path do not reach the caller.
            try {
                return super.beforeInvoke(who, method, args, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The name is overridden so the shared logic can be told apart; RemoveAccountAsUserHandler
         * changes only this value.
         */
        @Override
        public String getName() {
            return "removeAccount";
        }
    }

    private static class RemoveAccountAsUserHandler extends RemoveAccountHandler {
        @Override
        public String getName() {
            return "removeAccountAsUser";
        }
    }

    /**
     * Unlike most handlers, this class is not static, so every instance is tied to this
     * AccountServiceHook. Routing depends on the account type in args[1].
     */
    private class AddAccountHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String authTokenType = (String) args[2];
            String[] requiredFeatures = (String[]) args[3];
            boolean expectActivityLaunch = (boolean) args[4];
            Bundle options = (Bundle) args[5];
            if (getBackend().isManagedAccount2(accountType)) {
                getBackend().addAccount2(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, context);
        }

        @Override
        public String getName() {
            return "addAccount";
        }
    }

    private class AddAccountAsUserHandler extends AddAccountHandler {
        @Override
        public String getName() {
            return "addAccountAsUser";
        }
    }

    /**
     * Managed types are answered through the response object; otherwise args[3] carries the host
     * package when SdkChecks.passesCallingPackage holds.
     */
    private static class GetAccountsByFeaturesHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            IAccountManagerResponse response = (IAccountManagerResponse) args[0];
            String accountType = (String) args[1];
            String[] features = (String[]) args[2];
            if (getBackend().isManagedAccount2(accountType)) {
                getBackend().getAccountsByFeatures2(response, accountType, features);
                setResult(null);
                return true;
            }
            if (SdkChecks.passesCallingPackage())
                args[3] = getHostPkg();
            return super.beforeInvoke(who, method, args, context);
        }
    }

    private static class GetAccountsByTypeForPackageHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            String accountType = (String) args[0];
            // A null type counts as a request for every account, so getAccounts2(null) answers it
            // without any call to the system service.
            if (accountType == null || getBackend().isManagedAccount2(accountType)) {
                setResult(getBackend().getAccounts2(accountType));
                return true;
            }
            if (SdkChecks.passesCallingPackage())
                args[2] = getHostPkg();
            return super.beforeInvoke(who, method, args, context);
        }
    }

    /**
     * Ignores every argument and always answers with getAccounts2(null). Unlike the getAccounts
     * handlers, it does not filter through AccountFilter.
     */
    private static class GetAccountsForPackageHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            Account[] accounts = getBackend().getAccounts2(null);
            setResult(accounts);
            return true;
        }
    }

    private static class GetAccountsAsUserHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            String type = (String) args[0];
            // Each StubAccount carries name, type and an outside flag, and the flag is passed to
            // AccountFilter.isHidden. Example: entries (a, X, outside=true) and (b, Y,
            // outside=false); if isHidden(X, true) is true, only b is returned.
            StubAccount[] accounts = getBackend().getAccountsDetail2(type);
            ArrayList<Account> list = new ArrayList<>();
            for (StubAccount account : accounts) {
                if (!AccountFilter.isHidden(account.type, account.outside)) {
                    // Plain Account objects are built from name and type, so callers never see the
                    // extra StubAccount fields.
                    Account a = new Account(account.name, account.type);
                    list.add(a);
                }
            }
            // The array is sized to the filtered list, so hidden entries leave no null slots.
            setResult(list.toArray(new Account[list.size()]));
            return true;
        }
    }

    /**
     * Same logic as GetAccountsAsUserHandler; a change to the filtering in one should be made in
     * the other too. The backend answers every getAccounts call, whatever type is asked for.
     */
    private static class GetAccountsHandler extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            String type = (String) args[0];
            StubAccount[] accounts = getBackend().getAccountsDetail2(type);
            ArrayList<Account> list = new ArrayList<>();
            for (StubAccount account : accounts) {
                // Hidden entries are dropped here, so a caller cannot tell them apart from
                // accounts that do not exist.
                if (!AccountFilter.isHidden(account.type, account.outside)) {
                    Account a = new Account(account.name, account.type);
                    list.add(a);
                }
            }
            Account[] visibleAccounts = list.toArray(new Account[list.size()]);
            setResult(visibleAccounts);
            return true;
        }
    }

}
