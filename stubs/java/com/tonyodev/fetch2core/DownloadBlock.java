// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2core), which is not
// available here. Marks one block of a download; this stand-in downloads in a single piece and never
// creates blocks, so the type only appears in FetchListener signatures.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
