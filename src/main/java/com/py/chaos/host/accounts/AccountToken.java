/*
 * Holds one token of a given type for an account, with its value and expiry. Equality and hashing
 * use only account, tokenType and accountType, so two instances for the same account and token
 * type match whatever token or expiry they carry.
 */
package com.py.chaos.host.accounts;

import android.accounts.Account;

/**
 * desc: 用于存储Account信息的实体类
 */

public class AccountToken {
    public Account account;
    public String tokenType;
    public String accountType;
    public String token;
    public long expiry;

    /**
     * Builds a lookup key: token stays null and expiry stays zero.
     */
    public AccountToken(Account account, String tokenType, String accountType) {
        this.account = account;
        this.tokenType = tokenType;
        this.accountType = accountType;
    }

    public AccountToken(Account account, String tokenType, String accountType, String token, long expiry) {
        this.account = account;
        this.tokenType = tokenType;
        this.accountType = accountType;
        this.token = token;
        this.expiry = expiry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AccountToken.class != o.getClass()) return false;

        AccountToken that = (AccountToken) o;

        return account.equals(that.account) && tokenType.equals(that.tokenType) && accountType.equals(that.accountType);


    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal keys always hash alike; token
        // and expiry are left out.
        int result = account.hashCode() * 31 * 31;
        result = result + tokenType.hashCode();
        result = result + accountType.hashCode();
        return result;
    }
}
