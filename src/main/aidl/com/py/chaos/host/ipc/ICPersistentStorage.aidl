package com.py.chaos.host.ipc;

interface ICPersistentStorage {
    long getMaximumDataBlockSize();
    byte[] read();
    int write(in byte[] data);
    void wipe();
    int getDataBlockSize();
    boolean getOemUnlockEnabled();
    void setOemUnlockEnabled(boolean enabled);
}
