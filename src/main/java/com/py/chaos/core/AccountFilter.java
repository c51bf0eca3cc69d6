package com.py.chaos.core;

import com.py.chaos.filter.ActionFilter;

/**
 * Decides which accounts and authenticator types the clone gets to see: those of the device
 * (outside the clone) stay hidden unless their type is let through by ActionFilter's allowed packages
 * (account types such as "com.google" are listed there).
 */
public class AccountFilter {

    public static boolean isHidden(String accountType, boolean outside) {
        return outside && !ActionFilter.isAllowedPackage(accountType, true);
    }
}
