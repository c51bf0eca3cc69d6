package com.py.chaos.parcel;

parcelable VirtualDevice;
