/*
 * Turns launcher badge-count broadcasts into badge updates for PlugManager. A static table maps
 * each broadcast action string to a BadgeSpec subclass. dispatch looks up the intent's action,
 * lets that spec pull package, class and count out of the extras, and passes the three values to
 * PlugManager.getInstance().updateBadge. Each subclass only names the extra keys it reads and may
 * ask for the count as a string. The shared parse method in BadgeSpec does all the extraction and
 * turns relative or "package/class" names into full class names.
 */
package com.py.chaos.plug.badge;

import android.content.Intent;
import android.text.TextUtils;

import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class BadgeHandler {
    /**
     * Keyed by action string, filled once in the static block and only read afterwards in this
     * class. A second put with the same action would replace the earlier spec; the ten actions
     * registered below are all distinct.
     */
    static Map<String, BadgeSpec> badgeHandlers = new HashMap<>();

    static {
        badgeHandlers.put(AdwBadge.action, new AdwBadge());
        badgeHandlers.put(AnddoesBadge.action, new AnddoesBadge());
        badgeHandlers.put(GenericBadgeCount.action, new GenericBadgeCount());
        badgeHandlers.put(HtcNotificationBadge.action, new HtcNotificationBadge());
        badgeHandlers.put(HtcShortcutBadge.action, new HtcShortcutBadge());
        badgeHandlers.put(MajeurBadge.action, new MajeurBadge());
        badgeHandlers.put(SonyEricssonBadge.action, new SonyEricssonBadge());
        badgeHandlers.put(AppMessageBadge.action, new AppMessageBadge());
        badgeHandlers.put(NotificationNumBadge.action, new NotificationNumBadge());
        // MTK
        badgeHandlers.put(MediatekBadge.action, new MediatekBadge());
    }
    /**
     * Returns true whenever the action matches a registered spec, even if the extras held nothing
     * useful, so the update may carry a null package or class name and a count of 0. Returns false
     * for a null intent, a null action or an unknown action.
     */
    public static boolean dispatch(Intent intent) {
        if(intent == null || intent.getAction() == null) {
            return false;
        }
        BadgeHandler.BadgeSpec badgeSpec = BadgeHandler.badgeHandlers.get(intent.getAction());
        if (badgeSpec != null) {
            BadgeInfo badgeInfo = badgeSpec.parse(intent);
            if(badgeInfo != null){
                PlugManager.getInstance().updateBadge(badgeInfo.getPackageName(), badgeInfo.getClassName(), badgeInfo.getCount());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Describes one broadcast format by the extra keys it uses. A null or empty key makes parse
     * skip that field, leaving it null for names or 0 for the count.
     */
    public static abstract class BadgeSpec {
        public abstract String getCountKey();
        public abstract String getPackageKey();
        public abstract String getClassNameKey();
        /**
         * Subclasses return true when the count arrives as a String extra that must be parsed
         * rather than as an int extra.
         */
        public boolean isCountAsString() {
            return false;
        }
        /**
         * Reads the fields in the order package, count, class, then fixes up the class name. The
         * fix-up must come last because it needs both names.
         */
        public BadgeInfo parse(Intent intent) {
            BadgeInfo badgeInfo = new BadgeInfo();
            if (!TextUtils.isEmpty(getPackageKey())) {
                badgeInfo.setPackageName(intent.getStringExtra(getPackageKey()));
            }
            if (!TextUtils.isEmpty(getCountKey())) {
                if (isCountAsString()) {
                    String countStr = intent.getStringExtra(getCountKey());
                    if(countStr != null) {
                        // A count string that is not a valid integer is ignored and the count
                        // stays at its default 0; for example "5" gives 5, while "5 new" gives 0.
                        try {
                            int count = Integer.parseInt(countStr);
                            badgeInfo.setCount(count);
                        }catch (Exception e){}

                    }
                } else {
                    // A missing int extra falls back to 0, which the update then reports as a zero
                    // count.
                    int count = intent.getIntExtra(getCountKey(), 0);
                    badgeInfo.setCount(count);
                }
            }
            if(!TextUtils.isEmpty(getClassNameKey())){
                badgeInfo.setClassName(intent.getStringExtra(getClassNameKey()));
            }
            String packageName = badgeInfo.getPackageName();
            String className = badgeInfo.getClassName();
            // A relative class name is made absolute with the package: package "com.a" and class
            // ".Main" give "com.a.Main".
            if(packageName != null && className != null && !className.isEmpty() && className.charAt(0) == '.'){
                badgeInfo.setClassName(packageName + className);
            }else if(packageName == null || packageName.length() <= 0){
                if(className != null){
                    // a component in the form "package/class"
                    int index = className.indexOf('/');
                    // Needs at least one character after the slash. "com.a/.Main" splits at index
                    // 5 into "com.a" and ".Main", which then becomes "com.a.Main". "com.a/", or a
                    // value with no slash, is left untouched and the package stays empty.
                    if(index >=0 && index + 1 < className.length()){
                        packageName = className.substring(0, index);
                        className = className.substring(index+1);
                        if(className.length() >0 && className.charAt(0) == '.'){
                            className = StringUtils.concatStrings(packageName, className);
                        }
                        badgeInfo.setPackageName(packageName);
                        badgeInfo.setClassName(className);
                    }

                }
            }

            return badgeInfo;
        }
    }

    /**
     * Reads package and count only; with no class key the class name stays null.
     */
    public static class AdwBadge extends BadgeSpec {
        public static String action = "org.adw.launcher.counter.SEND";
        @Override
        public String getCountKey() {
            return "COUNT";
        }

        @Override
        public String getPackageKey() {
            return "PNAME";
        }

        @Override
        public String getClassNameKey() {
            return null;
        }
    }

    public static class AnddoesBadge extends BadgeSpec {
        public static String action = "com.anddoes.launcher.COUNTER_CHANGED";
        @Override
        public String getCountKey() {
            return "count";
        }

        @Override
        public String getPackageKey() {
            return "package";
        }

        @Override
        public String getClassNameKey() {
            return "class";
        }
    }

    /**
     * Reads all three fields, each from its own extra, with an int count.
     */
    public static class GenericBadgeCount extends BadgeSpec {

        public static String action = "android.intent.action.BADGE_COUNT_UPDATE";

        @Override
        public String getCountKey() {
            return "badge_count";
        }

        @Override
        public String getPackageKey() {
            return "badge_count_package_name";
        }

        @Override
        public String getClassNameKey() {
            return "badge_count_class_name";
        }
    }

    public static class HtcShortcutBadge extends BadgeSpec {

        public static String action = "com.htc.launcher.action.UPDATE_SHORTCUT";

        @Override
        public String getCountKey() {
            return "count";
        }

        @Override
        public String getPackageKey() {
            return "packagename";
        }

        @Override
        public String getClassNameKey() {
            return null;
        }
    }

    /**
     * Has no package key, so the package comes only from splitting the component extra in parse,
     * for example "com.a/.Main".
     */
    public static class HtcNotificationBadge extends BadgeSpec {

        public static String action = "com.htc.launcher.action.SET_NOTIFICATION";

        @Override
        public String getCountKey() {
            return "com.htc.launcher.extra.COUNT";
        }

        @Override
        public String getPackageKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "com.htc.launcher.extra.COMPONENT";
        }
    }
    public static class MajeurBadge extends BadgeSpec {

        public static String action = "com.majeur.launcher.intent.action.UPDATE_BADGE";

        @Override
        public String getCountKey() {
            return "com.majeur.launcher.intent.extra.BADGE_COUNT";
        }

        @Override
        public String getPackageKey() {
            return "com.majeur.launcher.intent.extra.BADGE_PACKAGE";
        }

        @Override
        public String getClassNameKey() {
            return "com.majeur.launcher.intent.extra.BADGE_CLASS";
        }
    }

    /**
     * The count extra is read as a string and parsed, so a non-numeric message leaves the count at
     * 0.
     */
    public static class SonyEricssonBadge extends BadgeSpec {

        public static String action = "com.sonyericsson.home.action.UPDATE_BADGE";

        @Override
        public String getCountKey() {
            return "com.sonyericsson.home.intent.extra.badge.MESSAGE";
        }

        @Override
        public String getPackageKey() {
            return "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME";
        }

        @Override
        public String getClassNameKey() {
            return "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME";
        }

        @Override
        public boolean isCountAsString() {
            return true;
        }
    }


    /**
     * Combines a string count with a component-style class extra, so it depends on both the
     * integer parsing and the slash split in BadgeSpec.parse.
     */
    public static class AppMessageBadge extends BadgeSpec {

        public static String action = "android.intent.action.APPLICATION_MESSAGE_UPDATE";

        @Override
        public String getCountKey() {
            return "android.intent.extra.update_application_message_text";
        }

        @Override
        public String getPackageKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "android.intent.extra.update_application_component_name";
        }

        @Override
        public boolean isCountAsString() {
            return true;
        }
    }

    /**
     * Like the HTC notification format, but the count is read as an int extra.
     */
    public static class MediatekBadge extends BadgeSpec {

        public static String action = "com.mediatek.action.UNREAD_CHANGED";

        @Override
        public String getCountKey() {
            return "com.mediatek.intent.extra.UNREAD_NUMBER";
        }

        @Override
        public String getPackageKey() {
            return null;
        }

        @Override
        public String getClassNameKey() {
            return "com.mediatek.intent.extra.UNREAD_COMPONENT";
        }

    }


    /**
     * Reads all three fields under plain key names, with an int count.
     */
    public static class NotificationNumBadge extends BadgeSpec {

        public static String action = "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM";

        @Override
        public String getCountKey() {
            return "notificationNum";
        }

        @Override
        public String getPackageKey() {
            return "packageName";
        }

        @Override
        public String getClassNameKey() {
            return "className";
        }

    }
}
