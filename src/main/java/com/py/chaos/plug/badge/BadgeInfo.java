/*
 * Holds one parsed badge update: package name, class name and count, which stay null, null and 0
 * until BadgeSpec.parse sets them.
 */
package com.py.chaos.plug.badge;

public class BadgeInfo {
    private String packageName;
    private  String className;
    private int count;

    public int getCount() {
        return count;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
