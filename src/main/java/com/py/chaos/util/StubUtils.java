/*
 * Works out plugin process names and asks a stub content provider to set up a numbered process
 * slot.
 */
package com.py.chaos.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.py.chaos.compat.ProviderClientHelper;
import com.py.chaos.filter.ActionNames;

public class StubUtils {

    /**
     * Example: for package com.a, ":x" gives com.a:x, an empty value gives com.a, and any other
     * name is used as it stands.
     */
    public static String resolveProcessName(String targetProcess, String packageName) {
        if (TextUtils.isEmpty(targetProcess)){
            return packageName;
        }else if (targetProcess.startsWith(":")){
            return packageName + targetProcess;
        }else {
            return targetProcess;
        }
    }

    /**
     * Returns null without any call when cpid is outside 0 to 99. Otherwise it calls the provider
     * whose authority is STUB_AUTHORITY with cpid appended, passing the slot, package and process
     * in the extras.
     */
    public static Bundle initStubProcess(Context context, int cpid, String packageName, String processName) {
        if (!isValidCpid(cpid)) {
            return null;
        }
        String stubAuthorities = ActionNames.STUB_AUTHORITY;
        Bundle extras = new Bundle();
        extras.putInt("stub.cpid", cpid);
        extras.putString("stub.plug.package", packageName);
        extras.putString("stub.plug.process", processName);

        final String INIT_PROCESS = "stub.init.process";
        System.currentTimeMillis();
        Bundle res = ProviderClientHelper.call(context,
                Uri.parse("content://" + stubAuthorities + cpid),
                INIT_PROCESS, null, extras, true);

        System.currentTimeMillis();
        return res;
    }

    public static boolean isValidCpid(int cpid) {
        return cpid >= 0 && cpid < 100;
    }

}
