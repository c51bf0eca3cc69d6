package com.py.chaos.parcel;

parcelable StubNotification;
