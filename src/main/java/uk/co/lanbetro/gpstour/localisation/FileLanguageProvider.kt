/*
 * Parses text made of lines shaped like "key" = "value"; into an in-memory map and answers lookups
 * from it. The asset and file loaders read the whole text and hand it to loadFromString, which
 * marks the provider available once it finishes, even if no line matched. Repeated loads add to
 * the same map, and later keys overwrite earlier ones.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import uk.co.lanbetro.gpstour.utils.AssetReader

class FileLanguageProvider : LanguageProvider {
    private val stringTable = mutableMapOf<String, String>()
    private var isLoaded = false

    fun loadFromAssetPath(context: Context, assetPath: String) {
        val contents = AssetReader.readFile(context, assetPath)
            ?: throw FileNotFoundException(assetPath)
        loadFromString(contents)
    }

    fun loadFromPath(path: String) {
        val contents = File(path).readText()
        loadFromString(contents)
    }

    fun loadFromString(string: String) {
        val lines = string.lines()
        lines.forEach { line ->
            val trimmed = line.trim()

            // Lines without this outer shape, such as blanks or comments, are ignored.
            if (trimmed.startsWith("\"") && trimmed.endsWith("\";")) {
                try {
                    val firstQuotePos = trimmed.indexOf("\"", 1)
                    val key = trimmed.substring(1, firstQuotePos)

                    val secondQuotePos = trimmed.indexOf("\"", firstQuotePos + 1)
                    // The value runs from after the third quote to before the closing
                    // quote-semicolon, so "a" = "b"; gives key a and value b.
                    val value = trimmed.substring(secondQuotePos + 1, trimmed.length - 2)
                        .replace("\\\\n", "\n")
                        .replace("\\\"", "\"")

                    stringTable[key] = value
                } catch (ex: Exception) {
                    Log.d("LanguageProvider", "Unexpected string in strings table")
                }
            }
        }

        isLoaded = true
    }

    override fun isAvailable(): Boolean = isLoaded

    override fun stringForIdentifier(identifier: String): String? = stringTable[identifier]
}
