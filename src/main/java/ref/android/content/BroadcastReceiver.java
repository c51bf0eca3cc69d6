package ref.android.content;

import ref.RefClass;
import ref.RefMethod;

public class BroadcastReceiver {
    static {
        RefClass.load(BroadcastReceiver.class, "android.content.BroadcastReceiver");
    }

    public static RefMethod<android.content.BroadcastReceiver.PendingResult> getPendingResult;
    public static RefMethod<Void> setPendingResult;
}
