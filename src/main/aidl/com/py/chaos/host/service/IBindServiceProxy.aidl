package com.py.chaos.host.service;

import android.content.ComponentName;

interface IBindServiceProxy {
    ComponentName getServiceComponent();
    IBinder getServiceInterface();
}
