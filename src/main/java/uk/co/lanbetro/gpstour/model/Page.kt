/*
 * Describes a bundle's page, loaded with Gson from content.json in the bundle folder.
 */
package uk.co.lanbetro.gpstour.model

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.io.File

data class Page(val name: String, val gallery: List<UrlTextResponse>?, val content: List<ContentItem>) {
    companion object {
        fun readFromBundlePath(context: Context, bundlePath: File): Page? {
            val configReader = JsonConfigReader<Page>()
            // The anonymous TypeToken subclass keeps the Page type available to Gson at runtime.
            val token = object : TypeToken<Page>() {}
            val file = File(bundlePath, "content.json")
            // A missing file gives null instead of an error.
            return when (file.exists()) {
                true -> configReader.generateConfigFromFilesystem(file, token)
                false -> null
            }
        }
    }
}
