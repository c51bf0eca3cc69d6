package ref.android.content.pm;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import java.util.List;

import ref.RefClass;
import ref.RefField;

public class PackageParser {
    public static class Activity {
        static {
            RefClass.load(Activity.class, "android.content.pm.PackageParser$Activity");
        }

        public static RefField<ActivityInfo> info;
    }

    public static class Component {
        static {
            RefClass.load(Component.class, "android.content.pm.PackageParser$Component");
        }

        public static RefField<String> className;
        public static RefField<List<IntentFilter>> intents;
    }

    public static class Package {
        static {
            RefClass.load(Package.class, "android.content.pm.PackageParser$Package");
        }

        public static RefField<List<Object>> activities;
        public static RefField<String> mSharedUserId;
        public static RefField<Signature[]> mSignatures;
        public static RefField<String> packageName;
        public static RefField<List<Object>> permissionGroups;
        public static RefField<List<Object>> permissions;
        public static RefField<List<Object>> providers;
        public static RefField<List<Object>> receivers;
        public static RefField<List<String>> requestedPermissions;
        public static RefField<List<Object>> services;
    }

    public static class Permission {
        static {
            RefClass.load(Permission.class, "android.content.pm.PackageParser$Permission");
        }

        public static RefField<PermissionInfo> info;
    }

    public static class PermissionGroup {
        static {
            RefClass.load(PermissionGroup.class, "android.content.pm.PackageParser$PermissionGroup");
        }

        public static RefField<PermissionGroupInfo> info;
    }
}
