package uk.co.lanbetro.gpstour.utils

import android.content.Context
import java.io.IOException

object AssetReader {

    /** The text of the asset at [path], or null when there is none */
    fun readFile(context: Context, path: String): String? {
        return try {
            context.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            null
        }
    }

}
