package com.py.chaos.host.ipc;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import com.py.chaos.parcel.StubAccount;

interface ICAccountManager {
    Account[] getAccounts(String accountType);
    boolean accountAuthenticated(in Account account);
    void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, in String[] requiredFeatures, boolean expectActivityLaunch, in Bundle options);
    boolean addAccountExplicitly(in Account account, String password, in Bundle extras);
    boolean addAccountExplicitlyWithVisibility(in Account account, String password, in Bundle extras, in Map visibility);
    void clearPassword(in Account account);
    void confirmCredentialsAsUser(IAccountManagerResponse response, in Account account, in Bundle options, boolean expectActivityLaunch);
    void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch);
    int getAccountVisibility(in Account account, String packageName);
    Map getAccountsAndVisibilityForPackage(String packageName, String accountType);
    void getAccountsByFeatures(IAccountManagerResponse response, String accountType, in String[] features);
    StubAccount[] getAccountsDetail(String accountType);
    void getAuthToken(int callingPid, IAccountManagerResponse response, in Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, in Bundle options);
    void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType);
    AuthenticatorDescription[] getManagedAuthenticatorTypesAsUser();
    Map getPackagesAndVisibilityForAccount(in Account account);
    String getPassword(in Account account);
    String getPreviousName(in Account account);
    String getUserData(in Account account, String key);
    void hasFeatures(IAccountManagerResponse response, in Account account, in String[] features);
    void invalidateAuthToken(String accountType, String authToken);
    boolean isManagedAccount(String accountType);
    String peekAuthToken(in Account account, String authTokenType);
    void removeAccountAsUser(IAccountManagerResponse response, in Account account, boolean expectActivityLaunch);
    boolean removeAccountExplicitly(in Account account);
    void renameAccount(IAccountManagerResponse response, in Account account, String newName);
    void setAuthToken(in Account account, String authTokenType, String authToken);
    void setPassword(in Account account, String password);
    void setUserData(in Account account, String key, String value);
    boolean setAccountVisibility(in Account account, String packageName, int visibility);
    void updateCredentials(IAccountManagerResponse response, in Account account, String authTokenType, boolean expectActivityLaunch, in Bundle options);
}
