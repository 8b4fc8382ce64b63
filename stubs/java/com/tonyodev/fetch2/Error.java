// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Why a download failed (NONE while it has not failed).
package com.tonyodev.fetch2;

public enum Error {
    NONE,
    UNKNOWN,
    HTTP_NOT_FOUND,
    REQUEST_NOT_SUCCESSFUL,
    UNKNOWN_HOST,
    CONNECTION_TIMED_OUT,
    FILE_NOT_CREATED
}
