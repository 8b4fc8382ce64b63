/*
 * Downloads a list of URLs into an app-specific "resources" folder with the Fetch library and
 * reports one success flag once the batch settles. download stores the callback, clears the
 * failure flag, registers the listener and enqueues one high-priority request per URL, each
 * writing to the path from localFile. Paused, cancelled, deleted, completed, failed and removed
 * events all run checkIfFinished. checkIfFinished asks Fetch for every download it knows. When
 * none is still active, it invokes the callback with whether no cancel or error was seen, then
 * drops the callback and unregisters the listener.
 */
package uk.co.lanbetro.gpstour.webservice

import android.content.Context
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import java.io.File

class ResourceManager(context: Context) {
    /**
     * Built in init, where the configuration allows at most three downloads at once.
     */
    private var fetch: Fetch
    /**
     * Callback of the current batch. It is null when no batch is waiting, so events that arrive
     * after completion invoke nothing.
     */
    private var completion: ((Boolean) -> Unit)? = null
    /**
     * Set by any cancel or error and reset only when download starts a new batch, so one failure
     * makes the whole batch report false.
     */
    private var failed = false

    init {
        val configuration = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(3)
            .build()
        fetch = Fetch.getInstance(configuration)
    }

    private val fetchListener: FetchListener = object : FetchListener {
        override fun onAdded(download: Download) {}
        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
        override fun onWaitingNetwork(download: Download) {}
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
        override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
        override fun onPaused(download: Download) { checkIfFinished() }
        override fun onResumed(download: Download) {}
        override fun onCancelled(download: Download) { failed = true; checkIfFinished() }
        override fun onDeleted(download: Download) { checkIfFinished() }
        override fun onCompleted(download: Download) { checkIfFinished() }
        override fun onError(download: Download, error: Error, throwable: Throwable?) { failed = true; checkIfFinished() }
        override fun onRemoved(download: Download) { checkIfFinished() }
    }

    /**
     * An empty list completes at once with true and never registers the listener. A second call
     * before the first batch settles replaces the stored callback.
     */
    fun download(context: Context, resources: List<String>, completion: (Boolean) -> Unit) {
        if (resources.isEmpty()) {
            completion(true)
        } else {
            this.completion = completion
            failed = false
            fetch.addListener(fetchListener)
            for (url in resources) {
                val localFile = localFile(context, url)
                val request = Request(url, localFile.absolutePath)
                request.priority = Priority.HIGH
                request.networkType = NetworkType.ALL
                // The enqueue callback does nothing; outcomes arrive only through fetchListener.
                fetch.enqueue(request, Func<Request> { })
            }
        }
    }

    /**
     * Creates the folder if needed. The same URL always maps to the same file.
     */
    fun localFile(context: Context, url: String): File {
        val resourcesPath = this.resourcesPath(context)
        resourcesPath.mkdirs()
        val validFileName = validFileName(url)
        return File(resourcesPath, validFileName)
    }

    fun resourcesPath(context: Context): File {
        return File(context.getExternalFilesDir(null), "resources")
    }

    private fun validFileName(url: String): String {
        val regex = Regex("[^a-zA-Z0-9.-]")
        return url.replace(regex, "_")
    }

    // Reports completion once no download is pending or running any more
    private fun checkIfFinished() {
        // The result arrives in a callback rather than as a return value.
        fetch.getDownloads { downloads ->
            val stillActive = downloads.filter { download ->
                listOf(
                    Status.DOWNLOADING,
                    Status.PAUSED,
                    Status.QUEUED,
                    Status.ADDED,
                    Status.NONE
                ).contains(download.status)
            }
            // Paused downloads count as active, so a batch holding a paused download does not
            // complete here.
            if (stillActive.isEmpty()) {
                completion?.invoke(!failed)
                completion = null
                fetch.removeListener(fetchListener)
            }
        }
    }
}
