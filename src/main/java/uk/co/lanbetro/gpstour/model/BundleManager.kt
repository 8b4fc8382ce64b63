/*
 * Manages bundles stored as one folder per bundle id under the app's external files directory, and
 * keeps the set of active ids in private SharedPreferences. write creates a bundle folder when
 * needed and saves text into it. updateActive replaces the stored set, and removeInactiveBundles
 * deletes every folder not named in it, so the active set should be saved before cleaning up.
 */
package uk.co.lanbetro.gpstour.model

import android.content.Context
import java.io.File
import java.nio.charset.Charset

class BundleManager {
    fun bundlesPath(context: Context): File =
        File(context.getExternalFilesDir(null), "bundles")

    fun folderPath(context: Context, bundleId: String): File =
        File(bundlesPath(context), bundleId)

    fun write(context: Context, bundleId: String, filename: String, string: String) {
        val folder = folderPath(context, bundleId)
        folder.mkdirs()

        val file = File(folder, filename)
        file.writeText(string, Charset.defaultCharset())
    }

    fun activeBundleIds(context: Context, bundleType: String? = null): List<String> {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val ids = sharedPreferences.getStringSet(activeBundlesPref, setOf())?.toList() ?: listOf()
        // Matches by prefix: type "tour" keeps ids such as "tour1" and "tours".
        return bundleType?.let { ids.filter { it.startsWith(bundleType) } } ?: ids
    }

    fun removeInactiveBundles(context: Context) {
        val bundlePath = bundlesPath(context)
        val activeBundleIds = activeBundleIds(context)
        bundlePath.listFiles()?.forEach { folder ->
            if (folder.isDirectory) {
                // The last path segment is the folder name, used as the bundle id.
                folder.path.split(File.separator).lastOrNull()?.let { bundleId ->
                    if (!activeBundleIds.contains(bundleId)) {
                        folder.deleteRecursively()
                    }
                }
            }
        }
    }

    fun updateActive(context: Context, bundleIds: List<String>) {
        val sharedPreferences = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        sharedPreferences
            .edit()
            .putStringSet(activeBundlesPref, bundleIds.toSet())
            .apply()
    }


    companion object {
        const val prefs = "bundleManager"
        const val activeBundlesPref = "activeBundles"
    }
}
