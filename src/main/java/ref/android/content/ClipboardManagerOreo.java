package ref.android.content;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;

public class ClipboardManagerOreo {
    static {
        RefClass.load(ClipboardManagerOreo.class, "android.content.ClipboardManager");
    }

    public static RefField<IInterface> mService;
}
