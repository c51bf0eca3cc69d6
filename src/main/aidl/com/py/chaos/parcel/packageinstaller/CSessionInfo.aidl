package com.py.chaos.parcel.packageinstaller;

parcelable CSessionInfo;
