// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. The state of one enqueued request. Fetch keeps a live instance and hands out
// copies, so a callback sees the state at the moment the event happened.
package com.tonyodev.fetch2;

public class Download {

    private final String mUrl;
    private final String mFile;
    private volatile Status mStatus;

    Download(String url, String file, Status status) {
        mUrl = url;
        mFile = file;
        mStatus = status;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFile() {
        return mFile;
    }

    public Status getStatus() {
        return mStatus;
    }

    synchronized void update(Status status) {
        mStatus = status;
    }

    synchronized Download copy() {
        return new Download(mUrl, mFile, mStatus);
    }
}
