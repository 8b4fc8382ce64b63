// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Why a download failed; this stand-in does not tell the reasons apart.
package com.tonyodev.fetch2;

public enum Error {
    UNKNOWN
}
