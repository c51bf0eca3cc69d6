package ref.android.media;

import android.os.IInterface;

import ref.RefClass;
import ref.RefStaticMethod;
import ref.RefStaticObject;

public class AudioManager {
    static {
        RefClass.load(AudioManager.class, "android.media.AudioManager");
    }

    public static RefStaticMethod<IInterface> getService;
    public static RefStaticObject<IInterface> sService;
}
