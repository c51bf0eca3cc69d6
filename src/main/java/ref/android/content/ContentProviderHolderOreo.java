package ref.android.content;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class ContentProviderHolderOreo {
    static {
        RefClass.load(ContentProviderHolderOreo.class, "android.app.ContentProviderHolder");
    }

    public static RefField<ProviderInfo> info;
    public static RefField<IInterface> provider;
}
