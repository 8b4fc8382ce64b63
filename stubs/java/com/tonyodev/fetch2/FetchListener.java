// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Receives download events on the main thread. This stand-in reports onQueued,
// onStarted and then onCompleted or onError; the other events never happen.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

public interface FetchListener {

    void onAdded(Download download);

    void onQueued(Download download, boolean waitingOnNetwork);

    void onWaitingNetwork(Download download);

    void onStarted(Download download, List<DownloadBlock> downloadBlocks, int totalBlocks);

    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onPaused(Download download);

    void onResumed(Download download);

    void onCancelled(Download download);

    void onDeleted(Download download);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);

    void onRemoved(Download download);
}
