/*
 * Checks a remote service for newer tour content, downloads it into local bundles and reports
 * results as local broadcasts. checkIfUpdatesAvailable compares the server's bundle date with the
 * date saved in shared preferences. download authorizes, then fetches pages, places and trails,
 * and translations in nested callbacks before handing them to writeBundles. writeBundles turns
 * active trails into tour bundles and pages into page bundles, gathering media URLs into
 * resourceUrls as it goes, then swaps the active bundle set, writes strings, batch-downloads the
 * media and only after that succeeds saves the language and date.
 */
package uk.co.lanbetro.gpstour.webservice

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import java.util.Date
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage
import uk.co.lanbetro.gpstour.model.AppConfiguration
import uk.co.lanbetro.gpstour.model.AudioWaypoint
import uk.co.lanbetro.gpstour.model.BundleManager
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.model.Page
import uk.co.lanbetro.gpstour.model.Tour
import uk.co.lanbetro.gpstour.model.UrlTextResponse
import uk.co.lanbetro.gpstour.model.UserPreferences

class Updater(
    context: Context,
    app: String,
    apiKey: String,
    apiBaseUrl: String,
    private val appConfig: AppConfiguration,
) {
    /**
     * The application context is kept because it is used later inside asynchronous callbacks and
     * for broadcasts.
     */
    private val context: Context = context.applicationContext
    internal val webService = WebService(app, apiKey, apiBaseUrl)
    private val bundleManager = BundleManager()
    private val resourceManager = ResourceManager(context)
    /**
     * Filled by writePage and writeTour while bundles are written, then passed whole to
     * resourceManager.download, so every write must finish before that call.
     */
    private val resourceUrls: MutableList<String> = mutableListOf()
    private val gson = Gson()

    /**
     * Set before the asynchronous request starts, so a second call on this instance returns at
     * once, even while the first check is still running.
     */
    private var hasCheckedForUpdates = false
    /**
     * Becomes true when the server date is newer than the stored date, or when no date has been
     * stored yet.
     */
    var updatesDetected = false

    fun checkIfUpdatesAvailable() {

        if (hasCheckedForUpdates) return
        hasCheckedForUpdates = true
        webService.authorize { success ->
            if (success) {
                webService.bundlesLastModifiedDate { date ->
                    if (date != null) {
                        // getLastUpdated gives null when nothing is stored, so a first run always
                        // counts as an update. With a stored 1000 ms and a server 2000 ms,
                        // "available" is sent. If the two are equal, nothing is broadcast.
                        getLastUpdated()?.let {
                            if (it < date) {
                                updatesDetected = true
                                notify(updatesMessageAvailable)
                            }
                        } ?: run {
                            updatesDetected = true
                            notify(updatesMessageAvailable)
                        }
                    } else {
                        notify(updatesMessageFailed)
                    }
                }
            } else {
                notify(updatesMessageFailed)
            }
        }
    }

    /**
     * Receivers registered with LocalBroadcastManager for updatesBroadcastAction read the outcome
     * from the updatesMessage extra.
     */
    internal fun notify(message: String) {
        val updatesIntent = Intent(updatesBroadcastAction)
        updatesIntent.putExtra(updatesMessage, message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatesIntent)
    }

    fun download(language: TranslationLanguage) {

        // The steps run strictly in order: authorize, then bundles, then translations. Any null
        // result stops the chain with a "failed" broadcast.
        webService.authorize { success ->
            if (!success) {
                notify(updatesMessageFailed)
                return@authorize
            }
            webService.downloadBundles { pages, placesAndTrails, bundlesDate ->
                if (pages == null || placesAndTrails == null) {
                    notify(updatesMessageFailed)
                    return@downloadBundles
                }
                webService.downloadTranslations(language) { translations ->
                    if (translations == null || bundlesDate == null) {
                        notify(updatesMessageFailed)
                        return@downloadTranslations
                    }
                    writeBundles(language, translations, pages, placesAndTrails, bundlesDate)
                }
            }
        }
    }

    internal fun writeBundles(
        language: TranslationLanguage,
        translations: TranslationsResponse,
        pages: List<CollectionResponse>,
        placesAndTrails: List<CollectionResponse>,
        bundlesDate: Date
    ) {
        // Only TRAIL entries become tours. Places stay in placesAndTrails so waypoints can look
        // them up.
        val trails = placesAndTrails.filter { it.type == BundleType.TRAIL }
        // writeTour returns null for inactive trails, trails without KML and trails whose
        // waypoints threw, so those trails are left out of tourIds.
        val tourIds = trails.mapIndexedNotNull { order, trail ->
            writeTour(translations, order, trail, placesAndTrails)
        }

        val pageIds = pages.mapNotNull { page ->
            writePage(translations, page)
        }

        // This is read before updateActive replaces the set, so an empty result means no bundles
        // existed before this download. In that case the app-already-run flag is cleared.
        val tempBundles = bundleManager.activeBundleIds(context)
        if (tempBundles.isEmpty()) {
            UserPreferences(context).setAppAlreadyRun(false)
        }

        // Tour ids come first, then page ids. The bundles were already written to disk by
        // writeTour and writePage.
        bundleManager.updateActive(context, tourIds + pageIds)
        bundleManager.removeInactiveBundles(context)
        //strings for Localiser are written after the bundles are updated and inactive ones removed
        Localiser.writeStrings(context, language, translations)
        //batch download resources
        resourceManager.download(context, resourceUrls) { success ->
            if (!success) {
                // If resources fail, the bundles and strings are already replaced, but the
                // language and date are not saved. A later check therefore still reports an
                // update.
                notify(updatesMessageFailed)
                return@download
            }
            storeDownloadedLanguage(language)
            // The server's date is stored, not the device clock, so checkIfUpdatesAvailable
            // compares like with like.
            storeLastUpdated(bundlesDate)
            Localiser.setupCurrentLanguageFromSystem(context)
            notify(updatesMessageSuccess)
        }
    }

    private fun writePage(translations: TranslationsResponse, page: CollectionResponse): String? {
        // For example, page id 7 gives the bundle "page7" with its content in content.json.
        val bundleId = "page${page.id}"
        val title = page.name
        val images = page.images
        val pageBody = page.body
        // The body is looked up by its cleaned translation key. A missing body or missing
        // translation gives an empty list.
        val body = pageBody?.let {
            translations.values(Localiser.cleanKey(it))
        } ?: listOf()

        images.forEach { image ->
            image.url?.let { resourceUrls.add(it) }
        }
        val content = Page(title, images, body)

        val json = gson.toJson(content)

        bundleManager.write(context, bundleId, "content.json", json)

        return bundleId
    }

    private fun writeTour(
        translations: TranslationsResponse,
        order: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>
    ): String? {
        // A null active flag counts as inactive.
        if (trail.active != true) return null

        val kmlUrl = trail.kmlFile ?: return null //do not create if no KML
        // Spaces are encoded, for example "a b.kml" becomes "a%20b.kml". The same encoded URL is
        // stored in the Tour below.
        resourceUrls.add(kmlUrl.replace(" ", "%20"))

        val bundleId = "tour${trail.id}"
        val title = trail.name

        // Any exception while building waypoints drops the whole tour, not just the one waypoint.
        val waypointsTemp = try {
            trail.waypoints?.mapIndexedNotNull { waypointIndex, waypoint ->
                val placeName = waypointName(waypointIndex, trail, allPlacesAndTrails)
                // The linked place's name takes priority over the waypoint's own name.
                var name = placeName ?: waypoint.name

                if (appConfig.autoWaypointNumbers) {
                    // Numbering uses the raw index, so index 0 named "Castle" becomes "1. Castle".
                    // Dropped waypoints still use up a number.
                    name = "${waypointIndex + 1}. $name"
                }
                val audioUrl = audioUrl(waypointIndex, trail, allPlacesAndTrails, translations)
                val lat = waypoint.coords.lat
                val long = waypoint.coords.long
                // A place without a trigger radius gives 0.
                val triggerRadius =
                    triggerDistance(waypointIndex, trail, allPlacesAndTrails)?.toInt() ?: 0
                val gallery = waypointGallery(waypointIndex, trail, allPlacesAndTrails)
                // Gallery URLs are queued before the audio check, so they are queued even for
                // waypoints that are then dropped.
                gallery.forEach { galleryItem ->
                    galleryItem.url?.let { resourceUrls.add(it) }
                }
                val items = transcriptItems(waypointIndex, trail, allPlacesAndTrails, translations)

                // A waypoint whose place has no AUDIO item yields null and is left out of the
                // tour.
                audioUrl?.let {
                    resourceUrls.add(it)
                    // Only the file name of the local copy is stored, so the tour refers to the
                    // audio once it is downloaded.
                    AudioWaypoint(
                        name,
                        resourceManager.localFile(context, it).name,
                        lat,
                        long,
                        triggerRadius,
                        gallery,
                        items
                    ) // null if audio file missing
                }
            } ?: listOf()
        } catch (e: Exception) {
            Log.d("Updater", e.toString())
            return null
        }
        val waypoints = waypointsTemp.toTypedArray()


        // Intro items are added in this order: distance, time, then intro text. The first two are
        // tagged so they can be told apart from plain text.
        val tourIntroItems: MutableList<ContentItem> = mutableListOf()

        trail.info?.let { info ->
            info.distance?.let {
                tourIntroItems.add(ContentItem(it, ContentType.TEXT, null, "trail-distance"))
            }
        }

        trail.info?.let { info ->
            info.time?.let {
                tourIntroItems.add(ContentItem(it, ContentType.TEXT, null, "trail-time"))
            }
        }
        trail.info?.let { info ->
            info.intro?.let {
                tourIntroItems.add(ContentItem(it, ContentType.TEXT, null, null))
            }
        }
        val tour = Tour(title, 0, waypoints, tourIntroItems, kmlUrl.replace(" ", "%20"))

        val json = gson.toJson(tour)

        bundleManager.write(context, bundleId, "tour.json", json)

        return bundleId
    }


    private fun transcriptItems(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>,
        translations: TranslationsResponse
    ): List<ContentItem> {
        // Takes the place's translated body without its AUDIO items. The audio is used separately
        // by audioUrl.
        val place = findPlace(waypointIndex, trail, allPlacesAndTrails)
        val translationKey = place?.info?.bodyTranslated
        val items = translationKey?.let {
            translations.values(Localiser.cleanKey(it))?.filter { contentItem ->
                contentItem.type != ContentType.AUDIO
            }
        } ?: listOf()
        return items
    }

    private fun audioUrl(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>,
        translations: TranslationsResponse
    ): String? {
        // The data of the first AUDIO item in the translated body is used as the audio URL. It is
        // null when there is no linked place, no key or no such item.
        val place = findPlace(waypointIndex, trail, allPlacesAndTrails)
        val translationKey = place?.info?.bodyTranslated
        return translationKey?.let {
            val transcript = translations.values(Localiser.cleanKey(it))
            transcript?.find { contentItem ->
                contentItem.type == ContentType.AUDIO
            }?.data
        }
    }

    private fun triggerDistance(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>
    ): Double? {
        val place = findPlace(waypointIndex, trail, allPlacesAndTrails)
        return place?.coords?.triggerRadius
    }

    private fun waypointGallery(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>
    ): List<UrlTextResponse> {
        val place = findPlace(waypointIndex, trail, allPlacesAndTrails)
        // Images without a URL are removed, so later code may rely on url being set, though it
        // still checks.
        val gallery = place?.images?.filter { it.url != null }
        return gallery ?: listOf()
    }

    private fun waypointName(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>
    ): String? {
        return findPlace(waypointIndex, trail, allPlacesAndTrails)?.name
    }

    private fun findPlace(
        waypointIndex: Int,
        trail: CollectionResponse,
        allPlacesAndTrails: List<CollectionResponse>
    ): CollectionResponse? {
        // waypointsPlaces is keyed by the index as a string. For example, index 2 reads key "2" to
        // get a place id, which is then matched against every place and trail.
        val placeId = trail.waypointsPlaces?.get(waypointIndex.toString())
        return placeId?.let { id ->
            allPlacesAndTrails.find { it.id == id }
        }
    }

    //PREFS

    private fun storeDownloadedLanguage(language: TranslationLanguage) {
        // Stores the language's iso639t2 code, written only after a fully successful download.
        context.getSharedPreferences(updaterPrefs, Context.MODE_PRIVATE)
            .edit().putString(downloadedLanguagePref, language.iso639t2).apply()
    }

    private fun currentDownloadedLanguage(): TranslationLanguage? {
        // Rebuilds the language from the stored code, or gives null if no download has completed.
        val iso639t2 = context.getSharedPreferences(updaterPrefs, Context.MODE_PRIVATE)
            .getString(downloadedLanguagePref, null)
        return iso639t2?.let {
            TranslationLanguage(it)
        }
    }

    internal fun getLastUpdated(): Date? {
        // 0 marks "never updated", so the result is null then.
        val epoch =
            context.getSharedPreferences(updaterPrefs, Context.MODE_PRIVATE)
                .getLong(lastUpdatedPref, 0)
        return if (epoch != 0L) Date(epoch) else null
    }

    private fun storeLastUpdated(date: Date) {
        val epoch = date.time
        context.getSharedPreferences(updaterPrefs, Context.MODE_PRIVATE)
            .edit().putLong(lastUpdatedPref, epoch).apply()
    }

    companion object {
        private const val updaterPrefs = "updaterPrefs"
        private const val downloadedLanguagePref = "downloadedLanguagePref"
        private const val lastUpdatedPref = "lastUpdated"

        /**
         * These values form the broadcast contract. Receivers filter on the action and compare the
         * message extra with the success, available and failed values.
         */
        const val updatesBroadcastAction = "audiotour-updates"
        const val updatesMessage = "message"
        const val updatesMessageSuccess = "success"
        const val updatesMessageAvailable = "available"
        const val updatesMessageFailed = "failed"
    }
}
