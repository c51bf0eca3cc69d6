package ref.android.widget;

import android.app.PendingIntent;

import java.util.ArrayList;

import ref.RefClass;
import ref.RefField;

public class RemoteViews {
    static {
        RefClass.load(RemoteViews.class, "android.widget.RemoteViews");
    }

    public static RefField<ArrayList<Object>> mActions;

    public static class Action {
        static {
            RefClass.load(Action.class, "android.widget.RemoteViews$Action");
        }

        public static RefField<Integer> viewId;
    }

    public static class ReflectionAction {
        public static Class<?> TYPE = RefClass.load(ReflectionAction.class, "android.widget.RemoteViews$ReflectionAction");
    }

    public static class RemoteResponse {
        static {
            RefClass.load(RemoteResponse.class, "android.widget.RemoteViews$RemoteResponse");
        }

        public static RefField<PendingIntent> mPendingIntent;
    }

    public static class SetOnClickPendingIntent {
        public static Class<?> TYPE = RefClass.load(SetOnClickPendingIntent.class, "android.widget.RemoteViews$SetOnClickPendingIntent");

        public static RefField<PendingIntent> pendingIntent;
    }

    public static class SetOnClickResponse {
        public static Class<?> TYPE = RefClass.load(SetOnClickResponse.class, "android.widget.RemoteViews$SetOnClickResponse");

        public static RefField<Object> mResponse;
    }
}
