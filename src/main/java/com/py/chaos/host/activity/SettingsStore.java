/*
 * Keeps system, secure and global settings values, plus an extra map, that take precedence over
 * the device's own Settings, loaded from one settings file at construction. get falls back to the
 * real Settings provider only when a key is not stored here. put and delete change the maps under
 * the class lock and call scheduleSave. That starts a HandlerThread on demand and restarts a
 * 5-second timer, so a burst of changes gives one file write. After each write a 60-second message
 * stops the thread if no save is pending, and the next change starts a new one.
 */
package com.py.chaos.host.activity;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings 存储，每次修改后延迟 5 秒写入磁盘，后续修改会重新计时。写入后 60 秒内没有新的修改，关闭后台写入线程。
 *
 */
public class SettingsStore {

    private ContentResolver resolver;
    private Map<String, String> systemValues = new HashMap<>();
    private Map<String, String> secureValues = new HashMap<>();
    private Map<String, String> globalValues = new HashMap<>();
    private Map<String, String> extraValues = new HashMap<>();

    /**
     * Indexed by the TYPE_ constants (0 system, 1 secure, 2 global), with 3 for the extra map,
     * which get answers only from storage because it has no provider fallback.
     */
    private Map<String, String>[] scopedValues;
    static SettingsStore instance;

    public HandlerThread saveThread;
    public SaveHandler saveHandler;
    private static final int MSG_REQ_SAVE = 0x1;
    private static final int MSG_FORCE_SAVE = 0x2;

    public static final int TYPE_SYSTEM = 0;
    public static final int TYPE_SECURE = 1;
    public static final int TYPE_GLOBAL = 2;

    public static SettingsStore getInstance() {
        synchronized (SettingsStore.class) {
            if (instance == null)
                instance = new SettingsStore();
        }
        return instance;
    }

    public SettingsStore() {
        loadFromFile();
        // Built after loadFromFile because loading replaces the four map fields with new objects,
        // and the array keeps whichever references exist at this moment.
        scopedValues = new Map[] {
                systemValues, secureValues, globalValues, extraValues
        };
        resolver = CRuntime.hostContext.getContentResolver();

    }

    private void loadFromFile() {
        File dbFile = AccountFiles.getSettingsFile();
        if (!dbFile.exists()) {
            return;
        }
        // The length is cast to int and read in one call; if read returns fewer bytes, nothing is
        // parsed and the empty maps from the field initializers stay.
        int dbSize = (int)dbFile.length();
        byte[] dbContent = new byte[dbSize];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(dbFile);
            if (inputStream.read(dbContent) == dbSize) {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(dbContent, 0, dbContent.length);
                parcel.setDataPosition(0);
                // The leading int is the version saveToFile writes; it is read only to move past
                // it.
                parcel.readInt();   //版本号
                systemValues = readMap(parcel);
                secureValues = readMap(parcel);
                globalValues = readMap(parcel);
                extraValues = readMap(parcel);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a count and then that many key/value string pairs, the layout writeMap produces; a
     * repeated key keeps its later value.
     */
    private Map<String, String> readMap(Parcel parcel) {
        Map<String, String> values = new HashMap<>();
        int size = parcel.readInt();
        for (int i=0; i < size; i++) {
            values.put(parcel.readString(), parcel.readString());
        }
        return values;
    }

    private void writeMap(Map<String, String> values, Parcel parcel) {
        if (values != null) {
            parcel.writeInt(values.size());
            for (String key : values.keySet()) {
                parcel.writeString(key);
                parcel.writeString(values.get(key));
            }
        } else {
            // A null map is written as count 0, so it reads back as an empty map.
            parcel.writeInt(0);
        }
    }

    private void scheduleSave() {
        synchronized (SettingsStore.class) {
            if (saveThread == null) {
                saveThread = new HandlerThread("save");
                saveThread.start();
                saveHandler = new SaveHandler(saveThread.getLooper());
            }
            // Dropping the pending request first is what restarts the delay: changes at 0s and 3s
            // give a single save at 8s.
            saveHandler.removeMessages(MSG_REQ_SAVE);
            saveHandler.sendMessageDelayed(saveHandler.obtainMessage(MSG_REQ_SAVE, 0), 5000L);
        }
    }

    private class SaveHandler extends Handler {

        public SaveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_REQ_SAVE) {
                saveToFile();
            } else if(msg.what == MSG_FORCE_SAVE){
                synchronized(SettingsStore.class) {
                    // The thread stops only if no save request arrived during the 60-second wait;
                    // otherwise that later save queues the next shutdown check.
                    if (!hasMessages(MSG_REQ_SAVE)) {
                        removeMessages(MSG_FORCE_SAVE);
                        saveThread.quit();
                        saveThread = null;
                        saveHandler = null;
                    }
                }
            }
        }
    }

    public void delete(int type, String key) {
        Map<String, String> values = scopedValues[type];
        synchronized(SettingsStore.class) {
            if (values == null) {
                loadFromFile();
            }
            values = scopedValues[type];
            if (values != null && values.containsKey(key)) {
                values.remove(key);
                scheduleSave();
            }
        }
    }

    public String get(int type, String key) {
        Map<String, String> values = scopedValues[type];
        if (values == null) {
            synchronized(SettingsStore.class) {
                loadFromFile();
            }
            values = scopedValues[type];
        }
        // containsKey is tested rather than the value, so a key stored with null returns null
        // instead of falling back to the provider.
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (type == TYPE_SYSTEM) {
            return Settings.System.getString(resolver, key);
        }
        if (type == TYPE_SECURE) {
            return Settings.Secure.getString(resolver, key);
        }
        if (type == TYPE_GLOBAL) {
            return Settings.Global.getString(resolver, key);
        }
        return null;
    }

    public void put(int type, String key, String value) {
        Map<String, String> values = scopedValues[type];
        synchronized(SettingsStore.class) {
            if (values == null) {
                loadFromFile();
            }
            values = scopedValues[type];
            // Equal values, including two nulls, leave the map unchanged and schedule no save.
            String oldValue = values.get(key);
            if (!TextUtils.equals(oldValue, value)) {
                values.put(key, value);
                scheduleSave();
            }
        }
    }

    public void saveToFile() {
        Parcel parcel = Parcel.obtain();
        try {
            // Only the serialisation into the Parcel holds the class lock; the file write happens
            // outside it.
            synchronized (SettingsStore.class) {
                parcel.writeInt(2);
                writeMap(systemValues, parcel);
                writeMap(secureValues, parcel);
                writeMap(globalValues, parcel);
                writeMap(extraValues, parcel);
            }
            byte[] bytes = parcel.marshall();
            if (bytes != null && bytes.length > 0) {
                FileOutputStream outputStream = null;
                try {
                    File settingsFile = AccountFiles.getSettingsFile();
                    if (!settingsFile.exists()) {
                        settingsFile.createNewFile();
                    }
                    // FileOutputStream truncates the file, so each save replaces the whole
                    // content.
                    outputStream = new FileOutputStream(settingsFile);
                    outputStream.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        // Runs on the save thread after each write and queues the delayed shutdown check handled
        // by SaveHandler.
        if (!saveHandler.hasMessages(MSG_REQ_SAVE)) {
            saveHandler.sendEmptyMessageDelayed(MSG_FORCE_SAVE, 60000L);
        }
    }

}
