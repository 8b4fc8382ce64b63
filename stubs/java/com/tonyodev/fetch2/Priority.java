// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Priority of a request; this stand-in stores it but runs downloads in enqueue order.
package com.tonyodev.fetch2;

public enum Priority {
    NORMAL,
    HIGH
}
