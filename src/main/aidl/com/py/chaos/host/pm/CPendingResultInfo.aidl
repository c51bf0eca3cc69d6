package com.py.chaos.host.pm;

parcelable CPendingResultInfo;
