// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Settings for a Fetch instance; only the number of parallel downloads is used.
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {

    private final int mDownloadConcurrentLimit;

    private FetchConfiguration(int downloadConcurrentLimit) {
        mDownloadConcurrentLimit = downloadConcurrentLimit;
    }

    int getDownloadConcurrentLimit() {
        return mDownloadConcurrentLimit;
    }

    public static class Builder {

        private int mDownloadConcurrentLimit = 1;

        /**
         * The context is ignored here; Fetch needs it for its database.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            mDownloadConcurrentLimit = Math.max(1, limit);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(mDownloadConcurrentLimit);
        }
    }
}
