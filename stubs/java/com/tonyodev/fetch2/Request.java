// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Describes one download: the URL to fetch and the file path to write it to.
package com.tonyodev.fetch2;

public class Request {

    private final String mUrl;
    private final String mFile;
    private Priority mPriority = Priority.NORMAL;
    private NetworkType mNetworkType = NetworkType.ALL;

    public Request(String url, String file) {
        mUrl = url;
        mFile = file;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFile() {
        return mFile;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(NetworkType networkType) {
        mNetworkType = networkType;
    }
}
