package ref.android.media;

import android.os.IInterface;

import ref.RefClass;
import ref.RefField;
import ref.RefStaticObject;

public class MediaRouter {
    static {
        RefClass.load(MediaRouter.class, "android.media.MediaRouter");
    }

    public static RefStaticObject<Object> sStatic;

    public static class StaticKitkat {
        static {
            RefClass.load(StaticKitkat.class, "android.media.MediaRouter$Static");
        }

        public static RefField<IInterface> mMediaRouterService;
    }
}
