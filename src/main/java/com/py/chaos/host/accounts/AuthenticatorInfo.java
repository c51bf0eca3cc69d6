/*
 * Pairs an authenticator's description with the ServiceInfo of the service behind it, so callers
 * reach its declared settings and its package through one object.
 */
package com.py.chaos.host.accounts;

import android.accounts.AuthenticatorDescription;
import android.content.pm.ServiceInfo;

/**
 * desc: 认证器描述 {@link AuthenticatorDescription} 与其服务信息 {@link ServiceInfo}
 */

public class AuthenticatorInfo {

    public AuthenticatorDescription description;
    public ServiceInfo serviceInfo;

    public AuthenticatorInfo(AuthenticatorDescription description, ServiceInfo serviceInfo) {
        this.description = description;
        this.serviceInfo = serviceInfo;
    }
}
