package com.py.chaos.parcel.packageinstaller;

parcelable CSessionParams;
