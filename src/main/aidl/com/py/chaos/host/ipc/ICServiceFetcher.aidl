package com.py.chaos.host.ipc;

interface ICServiceFetcher {
    IBinder getService(String name);
}
