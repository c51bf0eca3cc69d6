/*
 * Runs one getAuthToken request against an account authenticator and, when the answer arrives,
 * stores or forwards the token before handing the bundle to the base Session. run passes this
 * session to the bound authenticator as its response, and the answer comes back through onResult.
 * Tokens from authenticators without custom tokens are cached on the matching CAccount under the
 * accounts lock and saved to file. Custom tokens with a future expiry go to refreshCustomAuthtoken
 * instead.
 */
package com.py.chaos.host.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountManagerResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Desc: 向认证器请求authToken并缓存结果的Session
 */

class GetAuthTokenSession extends CAccountManagerService.Session {

    Account account;
    String tokenType;
    Bundle loginOptions;
    AuthenticatorInfo authenticatorInfo;
    String callingPackage;
    boolean notifyOnFailure;
    CAccountManagerService accountService;

    /**
     * The first AuthenticatorInfo goes to the base Session; authenticatorInfo1 is kept here and is
     * what onResult reads for customTokens and the notifying package.
     */
    public GetAuthTokenSession(CAccountManagerService accountService, String tag, IAccountManagerResponse response, AuthenticatorInfo authenticatorInfo, boolean expectActivityLaunch, boolean stripAuthTokenFromResult, String accountName, boolean authDetailsRequired, Account account, String tokenType, Bundle loginOptions, AuthenticatorInfo authenticatorInfo1, String callingPackage, boolean notifyOnFailure) {
        accountService.super(tag, response, authenticatorInfo, expectActivityLaunch, stripAuthTokenFromResult, accountName, authDetailsRequired);
        this.accountService = accountService;
        this.account = account;
        this.tokenType = tokenType;
        this.loginOptions = loginOptions;
        this.authenticatorInfo = authenticatorInfo1;
        this.callingPackage = callingPackage;
        this.notifyOnFailure = notifyOnFailure;
    }

    @Override
    public void onResult(Bundle result) {
        if (result != null) {
            String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (authToken != null) {
                String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                // A token without both a name and a type cannot be tied to an account, so the
                // result is reported as an invalid response and the base onResult is skipped.
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
                    onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "the type and name should not be empty");
                    return;
                }
                if (!authenticatorInfo.description.customTokens) {
                    // Lookup, insert and save run under one lock on the account list, so the
                    // check-then-add step is atomic against other code that takes the same lock.
                    synchronized (accountService.accounts) {
                        CAccount cAccount = accountService.getAccount(name, type);
                        if (cAccount == null) {
                            cAccount = new CAccount(new Account(name, type));
                            accountService.accounts.add(cAccount);
                        }
                        cAccount.authTokens.put(tokenType, authToken);
                        accountService.saveToFile();
                    }
                }
                long expiryMills = result.getLong("android.accounts.expiry", 0);
                // Example: when the expiry key is absent it reads as 0, which fails this check, so
                // a custom token without a future expiry is passed on but not recorded.
                if (authenticatorInfo.description.customTokens && expiryMills > System.currentTimeMillis()) {
                    accountService.cancelNotification(account);
                    accountService.refreshCustomAuthtoken(account, tokenType, callingPackage, authToken, expiryMills);
                }
            }
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            // An intent in the result becomes a notification only when the caller asked for
            // failure notices and the authenticator does not use custom tokens.
            if (intent != null && notifyOnFailure && !authenticatorInfo.description.customTokens) {
                String message = result.getString(AccountManager.KEY_AUTH_FAILED_MESSAGE);
                accountService.notifyNotification(account, message, intent, authenticatorInfo.serviceInfo.packageName);
            }
        }
        super.onResult(result);
    }

    @Override
    public void run() throws RemoteException {
        if (authenticator != null) authenticator.getAuthToken(this, account, tokenType, loginOptions);
    }
}
