/*
 * Wraps a JSON-over-HTTP API behind callback-style methods. authorize posts the app's instance
 * name and key to /auth and keeps the returned token. authorizedRequest then adds that token as a
 * bearer header to every later request, so authorize should succeed before the other calls.
 * Failures reach the caller as false or null rather than as exceptions. bundlesLastModifiedDate
 * and downloadBundles both read the X-Last-Modified header, so a caller can compare dates before
 * downloading again.
 */
package uk.co.lanbetro.gpstour.webservice

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseHandler
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.gson.responseObject
import com.github.kittinunf.fuel.httpHead
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import org.json.JSONObject
import uk.co.lanbetro.gpstour.localisation.TranslationLanguage
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WebService(private val app: String, private val apiKey: String, private val apiBaseUrl: String) {

    /**
     * Stays null until authorize succeeds, and while it is null authorizedRequest sends no
     * authorization header.
     */
    private var token: String? = null

    /**
     * The request body is {"instance": app, "key": apiKey}, and completion(true) is called only
     * after the token has been stored.
     */
    fun authorize(completion: (success: Boolean) -> Unit) {
        val params = mapOf("instance" to app, "key" to apiKey)
        (apiBaseUrl + "/auth")
            .httpPost()
            .jsonBody(Gson().toJson(params, object : TypeToken<Map<String, String>>() {}.type)
                .also { Fuel.trace { "serialized $it" } })
            .responseObject(
                object : ResponseHandler<DataResponse<TokenResponse>> {
                    override fun success(request: Request, response: Response, value: DataResponse<TokenResponse>) {
                        // Storing the token before calling completion means any request made
                        // inside the callback already carries it.
                        this@WebService.token = value.data.token
                        completion(true)
                    }

                    // A failed attempt keeps whatever token was stored before.
                    override fun failure(request: Request, response: Response, error: FuelError) {
                        completion(false)
                    }
                })
    }

    /**
     * Sends a HEAD request to the same path that downloadBundles uses. Only the headers come back,
     * which makes this a cheap way to check for changes. The date is null on any failure or when
     * the header is missing.
     */
    fun bundlesLastModifiedDate(
        completion: (date: Date?) -> Unit
    ) {
        authorizedRequest("localisation/data", isHead = true).response { _, response, _ ->
            if (response.isSuccessful) {
                completion(response.headers.lastModified)
            } else {
                completion(null)
            }
        }
    }

    /**
     * Reports pages, places and the header date together, or three nulls if the request or
     * deserialization fails.
     */
    fun downloadBundles(
        completion: (pages: List<CollectionResponse>?, places: List<CollectionResponse>?, lastModifiedDate: Date?) -> Unit
    ) {
        authorizedRequest("localisation/data")
            .responseObject<DataResponse<CollectionsResponse>>(
                object : ResponseHandler<DataResponse<CollectionsResponse>> {
                    override fun success(
                        request: Request,
                        response: Response,
                        value: DataResponse<CollectionsResponse>
                    ) {
                        completion(
                            value.data.pages.data,
                            value.data.places.data,
                            response.headers.lastModified
                        )
                    }

                    override fun failure(request: Request, response: Response, error: FuelError) {
                        completion(null, null, null)
                    }
                }
            )
    }

    fun downloadTranslations(
        language: TranslationLanguage,
        completion: (TranslationsResponse?) -> Unit
    ) {
        // The language's iso639t2 code is the last part of the path.
        authorizedRequest("localisation/translations/data/${language.iso639t2}")
            .responseString { _, _, result ->
                result.success { string ->

                    try {
                        val obj = JSONObject(string)
                        val translationsObject = obj.getJSONObject("data")
                        val keys = translationsObject.keys()

                        val dictionary = mutableMapOf<String, List<ContentItem>>()

                        while (keys.hasNext()) {
                            val key = keys.next()

                            // Each value under "data" is either an array of content objects or a
                            // single value.
                            val array = translationsObject.optJSONArray(key)
                            if (array != null) {
                                val contentItems = mutableListOf<ContentItem>()
                                for (i in 0 until array.length()) {
                                    array.getJSONObject(i).let {
                                        contentItems.add(ContentItem(
                                            it.getString("data"),
                                            when (it.getString("type")) {
                                                "text" -> ContentType.TEXT
                                                "html" -> ContentType.HTML
                                                "audio" -> ContentType.AUDIO
                                                "video" -> ContentType.VIDEO
                                                else -> ContentType.TEXT
                                            },
                                            it.optString("caption"),
                                            it.optString("style")
                                        ))
                                    }
                                }
                                dictionary[key] = contentItems
                                // Skips the single-value branch below, because this key is already
                                // stored.
                                continue
                            }

                            // optString returns the value's string form, so a number is stored as
                            // its text. For example, "title": "Welcome" becomes a one-item list
                            // holding TEXT "Welcome" with a null caption and style.
                            translationsObject.optString(key)?.let {
                                dictionary[key] = listOf(ContentItem(it, ContentType.TEXT, null, null))
                            }
                        }

                        completion(TranslationsResponse(dictionary))
                    } catch (e: Exception) {
                        completion(null)
                    }
                }

                // Handles network and HTTP errors, which never reach the parsing code above.
                result.failure {
                    completion(null)
                }
            }
    }

    /**
     * Expects the pattern weekday, day, month abbreviation, year, time and zone. Locale.US lets
     * English day and month names parse whatever the device locale is. parse throws if the value
     * does not match.
     */
    private val Headers.lastModified: Date?
        get() = if (containsKey("X-Last-Modified")) {
            // Each call creates its own format, so no SimpleDateFormat instance is shared between
            // calls.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            // If the header has several values, only the first is used.
            this["X-Last-Modified"].firstOrNull()?.let { format.parse(it) }
        } else {
            null
        }

    /**
     * Joins the base URL and the path with "/". Every request that is not a HEAD is sent as a
     * POST.
     */
    private fun authorizedRequest(relativeUrl: String, isHead: Boolean = false): Request {
        val request = (apiBaseUrl + "/" + relativeUrl).let { if (isHead) it.httpHead() else it.httpPost() }
        token?.let { t ->
            request.header(mapOf("authorization" to "Bearer $t"))
        }
        return request
    }
}
