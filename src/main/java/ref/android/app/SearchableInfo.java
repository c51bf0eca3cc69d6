package ref.android.app;

import android.content.ComponentName;
import android.content.Context;

import org.xmlpull.v1.XmlPullParser;

import ref.MethodParams;
import ref.RefClass;
import ref.RefStaticMethod;

public class SearchableInfo {
    static {
        RefClass.load(SearchableInfo.class, "android.app.SearchableInfo");
    }

    @MethodParams({Context.class, XmlPullParser.class, ComponentName.class})
    public static RefStaticMethod<android.app.SearchableInfo> getActivityMetaData;
}
