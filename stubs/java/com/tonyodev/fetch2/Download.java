// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. The state of one enqueued request. Fetch keeps a live instance and hands out
// copies, so a callback sees the state at the moment the event happened.
package com.tonyodev.fetch2;

public class Download {

    private final int mId;
    private final String mUrl;
    private final String mFile;
    private volatile Status mStatus;
    private volatile Error mError;

    Download(int id, String url, String file, Status status, Error error) {
        mId = id;
        mUrl = url;
        mFile = file;
        mStatus = status;
        mError = error;
    }

    int getId() {
        return mId;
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

    public Error getError() {
        return mError;
    }

    synchronized void update(Status status, Error error) {
        mStatus = status;
        mError = error;
    }

    synchronized Download copy() {
        return new Download(mId, mUrl, mFile, mStatus, mError);
    }

    @Override
    public String toString() {
        return "Download{id=" + mId + ", url=" + mUrl + ", status=" + mStatus + ", error=" + mError + "}";
    }
}
