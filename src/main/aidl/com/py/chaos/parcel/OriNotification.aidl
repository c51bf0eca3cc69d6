package com.py.chaos.parcel;

parcelable OriNotification;
