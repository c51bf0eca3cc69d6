package ref.android.app;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class IActivityManager {
    public static class ContentProviderHolder {
        static {
            RefClass.load(ContentProviderHolder.class, "android.app.IActivityManager$ContentProviderHolder");
        }

        public static RefField<ProviderInfo> info;
        public static RefField<IInterface> provider;
    }
}
