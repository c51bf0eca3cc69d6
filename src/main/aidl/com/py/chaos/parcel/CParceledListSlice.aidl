package com.py.chaos.parcel;

parcelable CParceledListSlice;
