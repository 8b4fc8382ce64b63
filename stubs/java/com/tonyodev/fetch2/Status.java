// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. The states a download can be in.
package com.tonyodev.fetch2;

public enum Status {
    NONE,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    ADDED
}
