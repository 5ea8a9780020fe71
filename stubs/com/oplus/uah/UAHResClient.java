/*
 * Stand-in for the vendor's UAH boost service client, a device service that is not rebuilt here.
 * Only the members that the project calls are present: acquireEvent logs the request (tag
 * "UAHResClient") and returns a new positive handle.
 */
package com.oplus.uah;

import android.util.Log;

import com.oplus.uah.info.UAHEventRequest;

import java.util.concurrent.atomic.AtomicInteger;

public class UAHResClient {
    private static final String TAG = "UAHResClient";
    private static final AtomicInteger sNextHandle = new AtomicInteger();

    private final String mOwner;

    private UAHResClient(String owner) {
        mOwner = owner;
    }

    public static UAHResClient get(Class<?> owner) {
        return new UAHResClient(owner.getSimpleName());
    }

    public int acquireEvent(UAHEventRequest request) {
        int handle = sNextHandle.incrementAndGet();
        Log.d(TAG, "acquireEvent(" + request + ") from " + mOwner + " -> " + handle);
        return handle;
    }
}
