package ref.com.android.internal;

import ref.RefClass;
import ref.RefStaticObject;

public class R_Hide {
    public static class styleable {
        static {
            RefClass.load(styleable.class, "com.android.internal.R$styleable");
        }

        public static RefStaticObject<int[]> AccountAuthenticator;
        public static RefStaticObject<Integer> AccountAuthenticator_accountPreferences;
        public static RefStaticObject<Integer> AccountAuthenticator_accountType;
        public static RefStaticObject<Integer> AccountAuthenticator_customTokens;
        public static RefStaticObject<Integer> AccountAuthenticator_icon;
        public static RefStaticObject<Integer> AccountAuthenticator_label;
        public static RefStaticObject<Integer> AccountAuthenticator_smallIcon;
        public static RefStaticObject<int[]> View;
        public static RefStaticObject<Integer> View_background;
        public static RefStaticObject<int[]> Window;
        public static RefStaticObject<Integer> Window_windowBackground;
        public static RefStaticObject<Integer> Window_windowDisablePreview;
        public static RefStaticObject<Integer> Window_windowFullscreen;
        public static RefStaticObject<Integer> Window_windowIsFloating;
        public static RefStaticObject<Integer> Window_windowIsTranslucent;
        public static RefStaticObject<Integer> Window_windowSwipeToDismiss;
    }
}
