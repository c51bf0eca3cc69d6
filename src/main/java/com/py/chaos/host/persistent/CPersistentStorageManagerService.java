/*
 * Serves the ICPersistentStorage binder interface from a single file holding a byte data block and
 * an OEM-unlock flag. Both values are kept in memory as a PersistentStorageConfig and saved as a
 * marshalled Parcel. The constructor loads the file once. Each setter changes the in-memory config
 * and then rewrites the whole file. Every public accessor synchronizes on this, and get() returns
 * one lazily created instance.
 */
package com.py.chaos.host.persistent;

import android.os.Parcel;
import android.os.Parcelable;

import com.py.chaos.host.ipc.ICPersistentStorage;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.util.FileRedirector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CPersistentStorageManagerService extends ICPersistentStorage.Stub {

    static CPersistentStorageManagerService instance;

    public static CPersistentStorageManagerService get() {
        synchronized (CPersistentStorageManagerService.class) {
            if(instance == null)
                instance = new CPersistentStorageManagerService();
            return instance;
        }
    }

    /**
     * Parcel layout is one byte for the flag, 1 or 0, followed by the data block as a byte array,
     * which may be null. The Parcel constructor reads fields in the same order, so the two methods
     * must change together.
     */
    public static class PersistentStorageConfig implements Parcelable {
        public boolean oemUnlockEnabled;
        public byte[] dataBlock;

        public PersistentStorageConfig(boolean oemUnlockEnabled, byte[] dataBlock) {
            this.oemUnlockEnabled = oemUnlockEnabled;
            this.dataBlock = dataBlock;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(oemUnlockEnabled ? (byte) 1 : (byte) 0);
            dest.writeByteArray(this.dataBlock);
        }

        protected PersistentStorageConfig(Parcel in) {
            // Any nonzero byte reads as true.
            this.oemUnlockEnabled = in.readByte() != 0;
            this.dataBlock = in.createByteArray();
        }

        public static final Parcelable.Creator<PersistentStorageConfig> CREATOR = new Parcelable.Creator<PersistentStorageConfig>() {
            @Override
            public PersistentStorageConfig createFromParcel(Parcel source) {
                return new PersistentStorageConfig(source);
            }

            @Override
            public PersistentStorageConfig[] newArray(int size) {
                return new PersistentStorageConfig[size];
            }
        };
    }

    PersistentStorageConfig config;

    /**
     * Construction reads the file, so the first call to get() performs disk I/O.
     */
    public CPersistentStorageManagerService() {
        readFromFile();
    }

    /**
     * Falls back to flag false and no data block in three cases: the file is missing, a single
     * read returns fewer bytes than the file length, or any exception is thrown. The finally block
     * supplies that default whenever config is still null.
     */
    private void readFromFile() {
        File f = AccountFiles.getPersistentStorageFile();
        if (!f.exists()) {
            config = new PersistentStorageConfig(false, null);
            return;
        }

        ByteArrayOutputStream  stream = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // The file length is cast to int, and the content is used only if one read call fills
            // the whole array.
            int length = (int)f.length();
            byte[] data = new byte[length];
            if(fis.read(data) == length) {
                Parcel p = Parcel.obtain();
                p.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data, so it is reset to start
                // reading at the flag byte.
                p.setDataPosition(0);
                config = PersistentStorageConfig.CREATOR.createFromParcel(p);
                p.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileRedirector.closeQuietly(fis);

            if(config == null) {
                config = new PersistentStorageConfig(false, null);
            }
        }
    }

    /**
     * Overwrites the file with the marshalled config. Returns false and prints the error on
     * failure. The Parcel is recycled and the stream closed on both paths.
     */
    private boolean writeToFile() {
        Parcel p = Parcel.obtain();
        FileOutputStream fos = null;

        try {
            File f = AccountFiles.getPersistentStorageFile();
            config.writeToParcel(p, 0);
            fos = new FileOutputStream(f);
            fos.write(p.marshall());
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            p.recycle();
            FileRedirector.closeQuietly(fos);
        }
    }

    @Override
    public long getMaximumDataBlockSize() {
        // 2 * 1024 * 1024 = 2,097,152 bytes.
        return 2 * 1024 * 1024;
    }

    @Override
    public byte[] read() {
        synchronized (this) {
            // Returns null when no block has been stored or after wipe.
            return config.dataBlock;
        }
    }

    @Override
    public int write  (byte[] data) {
        synchronized (this) {
            // The in-memory block is replaced before the file write. If -1 is returned, read still
            // yields the new data until the file is next loaded.
            config.dataBlock = data;
            if (!writeToFile()) {
                return -1;
            }
            // Returns the number of bytes stored, or 0 for null. For example, a 512-byte array
            // gives 512.
            return data != null ? data.length : 0;
        }
    }

    @Override
    public void wipe() {
        synchronized (this) {
            config.dataBlock = null;
            // The result of writeToFile is not checked, so a failed save is not reported to the
            // caller.
            writeToFile();
        }
    }

    @Override
    public int getDataBlockSize() {
        synchronized (this) {
            // A null block reports size 0, the same as an empty array.
            return config.dataBlock == null ? 0 : config.dataBlock.length;
        }
    }

    @Override
    public boolean getOemUnlockEnabled() {
        synchronized (this) {
            return config.oemUnlockEnabled;
        }
    }

    @Override
    public void setOemUnlockEnabled(boolean enabled) {
        synchronized (this) {
            config.oemUnlockEnabled = enabled;
            writeToFile();
        }
    }
}
