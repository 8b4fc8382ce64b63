// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Network a request may use; this stand-in stores it but does not check the network.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
