package com.py.chaos.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Parcelables returned through the host binder interfaces (e.g. running tasks,
 * processes and services from ICActivityManager). Each element is written with its class name,
 * so lists of any Parcelable type can be sent.
 */
public class CParceledListSlice<T extends Parcelable> implements Parcelable {

    private final List<T> list;

    public CParceledListSlice(List<T> list) {
        this.list = list != null ? list : new ArrayList<T>();
    }

    @SuppressWarnings("unchecked")
    protected CParceledListSlice(Parcel in) {
        int n = in.readInt();
        list = new ArrayList<>(Math.max(n, 0));
        ClassLoader loader = CParceledListSlice.class.getClassLoader();
        for (int i = 0; i < n; i++) {
            list.add((T) in.readParcelable(loader));
        }
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(list.size());
        for (T item : list) {
            dest.writeParcelable(item, flags);
        }
    }

    @Override
    public int describeContents() {
        int contents = 0;
        for (T item : list) {
            if (item != null) {
                contents |= item.describeContents();
            }
        }
        return contents;
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<CParceledListSlice> CREATOR = new Creator<CParceledListSlice>() {
        @Override
        public CParceledListSlice createFromParcel(Parcel source) {
            return new CParceledListSlice(source);
        }

        @Override
        public CParceledListSlice[] newArray(int size) {
            return new CParceledListSlice[size];
        }
    };
}
