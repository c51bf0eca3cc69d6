/*
 * Stores one account's full state and moves it across a Parcel: type, name, password, previous
 * name, last authentication time, and maps of auth tokens, user data and per-package visibility.
 * writeToParcel and the Parcel constructor must keep the same order: four strings and a long, then
 * each map as a count followed by its entries, in the order authTokens, userData, visibility.
 */
package com.py.chaos.host.accounts;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class CAccount implements Parcelable {
    public String type;
    public String name;
    public String password;
    public Map<String, String> userData;
    public Map<String, Integer> visibility;
    public String previousName;
    public Map<String, String> authTokens;
    public long lastAuthenticated;

    /**
     * Starts with all three maps empty; password, previousName and lastAuthenticated stay unset.
     */
    public CAccount(Account account) {
        this.name = account.name;
        this.type = account.type;
        authTokens = new HashMap<>();
        userData = new HashMap<>();
        visibility = new HashMap<>();
    }

    //Parcelable
    protected CAccount(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; any change to one side must
        // be mirrored in the other.
        name = in.readString();
        type = in.readString();
        password = in.readString();
        previousName = in.readString();
        lastAuthenticated = in.readLong();

        authTokens = new HashMap<>();
        // Each map arrives as a count, then that many key/value pairs; a count of zero leaves the
        // map empty, so a map that was null when written comes back empty.
        int authSize = in.readInt();
        for (int i = 0; i < authSize; i++) {
            authTokens.put(in.readString(), in.readString());
        }

        userData = new HashMap<>();
        int userSize = in.readInt();
        for (int i = 0; i < userSize; i++) {
            userData.put(in.readString(), in.readString());
        }

        visibility = new HashMap<>();
        int visiSize = in.readInt();
        for (int i = 0; i < visiSize; i++) {
            visibility.put(in.readString(), in.readInt());
        }
    }

    @Override
    public String toString() {
        // Only name and type appear, so the password and tokens stay out of logs built from this
        // text.
        return "CAccount{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    public static final Creator<CAccount> CREATOR = new Creator<CAccount>() {
        @Override
        public CAccount createFromParcel(Parcel in) {
            return new CAccount(in);
        }

        @Override
        public CAccount[] newArray(int size) {
            return new CAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(password);
        dest.writeString(previousName);
        dest.writeLong(lastAuthenticated);

        // A null map is written as count 0, so the reader still finds a count here and stays
        // aligned with the sections after it.
        if (authTokens != null) {
            dest.writeInt(authTokens.size());
            for (Map.Entry<String, String> entry : authTokens.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }

        if (userData != null) {
            dest.writeInt(userData.size());
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }

        if (visibility != null) {
            dest.writeInt(visibility.size());
            for (Map.Entry<String, Integer> entry : visibility.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeInt(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }

    }
}
