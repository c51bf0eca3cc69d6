package com.py.chaos.parcel;

parcelable StubAccount;
