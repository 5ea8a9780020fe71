/*
 * Stand-in for the request of the vendor's UAH boost service client (see UAHResClient): it only
 * carries what the project passes in, so that the stand-in can log it.
 */
package com.oplus.uah.info;

import java.util.ArrayList;

public class UAHEventRequest {
    private final int mEventId;
    private final String mPackageName;
    private final int mTimeout;
    private final ArrayList<UAHResourceInfo> mResources;

    public UAHEventRequest(int eventId, String packageName, int timeout, ArrayList<UAHResourceInfo> resources) {
        mEventId = eventId;
        mPackageName = packageName;
        mTimeout = timeout;
        mResources = resources;
    }

    @Override
    public String toString() {
        return "event=0x" + Integer.toHexString(mEventId) + ", pkg=" + mPackageName + ", timeout=" + mTimeout
                + ", resources=" + mResources;
    }
}
