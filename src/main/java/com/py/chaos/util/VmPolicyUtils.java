/*
 * Turns off StrictMode's VM policy for file URI exposure through reflection and returns whether
 * either approach worked.
 */
package com.py.chaos.util;

import ref.android.os.StrictMode;

public class VmPolicyUtils {

    /**
     * When the reflected constant is missing, the fixed bit shown here is used instead.
     */
    public static int detectFileUriFlag = StrictMode.DETECT_VM_FILE_URI_EXPOSURE == null ? 1 << 13
            : StrictMode.DETECT_VM_FILE_URI_EXPOSURE.get();
    public static int penaltyDeathFlag = StrictMode.PENALTY_DEATH_ON_FILE_URI_EXPOSURE == null ? 1 << 26
            : StrictMode.PENALTY_DEATH_ON_FILE_URI_EXPOSURE.get();

    public static boolean disableFileUriExposure() {
        try {
            StrictMode.disableDeathOnFileUriExposure.invoke();
            return true;
        } catch (Throwable e) {
            // Fallback when the method call throws: clears both flag bits from the static policy
            // mask and writes the mask back.
            try {
                int policyMask = StrictMode.sVmPolicyMask.get();
                int newPolicyMask = policyMask & ~(detectFileUriFlag | penaltyDeathFlag);
                StrictMode.sVmPolicyMask.set(newPolicyMask);
                return true;
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            return false;
        }
    }

}
