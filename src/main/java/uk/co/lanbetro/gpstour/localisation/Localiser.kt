/*
 * Resolves translation keys to text and replaces {$key$} placeholders in strings and in tagged
 * views. setupCurrentLanguage rebuilds an ordered provider list: Android resources first, then the
 * English asset and downloaded tables, then the same tables for the chosen language. Lookups walk
 * this list backwards, so later providers win. writeStrings saves downloaded translations into the
 * file that the "+app_" entry reads, so they take effect on the next setup.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import uk.co.lanbetro.gpstour.model.ContentType
import uk.co.lanbetro.gpstour.webservice.TranslationsResponse

object Localiser {
    private val providers = mutableListOf<LanguageProvider>()
    /**
     * Matches placeholders like {$menu.title$} and captures the key, made of word characters,
     * underscores and dots.
     */
    private val translationRegex = Regex("""\{\$([\w_.]+)\$\}""")

    private const val prefs = "Localiser"
    private const val prefLanguage = "language"

    private const val defaultLanguage = "en"

    private var currentLanguage = defaultLanguage
    var currentTranslationLanguage: TranslationLanguage? = null

    /**
     * Set when the stored language differs from the one just set up; nothing here clears it.
     */
    var languageChanged = false

    fun setupCurrentLanguageFromSystem(context: Context) {
        val language = Locale.getDefault().language
        setupCurrentLanguage(context, language)
    }

    fun isDefaultLanguage(): Boolean = currentLanguage == defaultLanguage

    private fun setupCurrentLanguage(context: Context, languageIdentifier: String) {
        currentLanguage = languageIdentifier
        currentTranslationLanguage = TranslationLanguage(currentLanguage)

        providers.clear()

        providers.add(SystemLanguageProvider(context))

        // The order sets priority, so a later file overrides an earlier one for the same key. A
        // "+" prefix marks a file downloaded into app storage rather than bundled in assets.
        val filesToLoad = listOf(
            "base_en.strings",
            "app_en.strings",
            "+app_en.strings",
            "base_${languageIdentifier}.strings",
            "app_${languageIdentifier}.strings",
            "+app_${languageIdentifier}.strings"
        )

        for (fileName in filesToLoad) {
            try {
                val fileProvider = FileLanguageProvider()
                if (fileName.startsWith("+")) {
                    val base = basePathForDownloadedLanguages(context)
                    val path = File(base, fileName.substring(1))
                    fileProvider.loadFromPath(path.absolutePath)
                } else {
                    fileProvider.loadFromAssetPath(context, fileName)
                }
                addProvider(fileProvider)
            } catch (_: FileNotFoundException) {
                Log.w("Localiser", "Could not load localisation for provider: $fileName")
            }
        }

        // Record the language that we selected
        val sp = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val previousLanguage = sp.getString(prefLanguage, null)
        // On a first run there is no stored value, so it does not count as a change.
        if (previousLanguage != null && previousLanguage != languageIdentifier) {
            languageChanged = true
        }
        sp.edit().putString(prefLanguage, languageIdentifier).apply()
    }

    /**
     * Providers added here go to the end of the list and outrank every file table until the next
     * setup clears it.
     */
    fun addProvider(provider: LanguageProvider) {
        if (provider.isAvailable()) {
            providers.add(provider)
        }
    }

    private fun basePathForDownloadedLanguages(context: Context): File = context.filesDir

    fun translateUi(root: ViewGroup) {
        taggedViews(root, "translate").forEach {
            translateUi(it)
        }
    }

    fun translateUi(view: View) {
        // Button is a TextView, so both branches act the same. ImageButton is not a TextView, so
        // only its content description is translated.
        when (view) {
            is Button -> {
                view.text = translate(view.text.toString())
            }

            is TextView -> {
                view.text = translate(view.text.toString())
            }

            is ImageButton -> {
                view.contentDescription = translate(view.contentDescription.toString())
            }
        }
        view.tag = null // avoid trying to translate again
    }

    private fun taggedViews(parent: ViewGroup, tag: String): List<View> {
        val viewList = mutableListOf<View>()
        for (i in 0 until parent.childCount) {
            val childView = parent.getChildAt(i)
            // A tagged group's descendants are collected before the group itself, so nested tagged
            // views are still found.
            if (childView is ViewGroup) {
                viewList.addAll(taggedViews(childView, tag))
            }
            val viewTag = childView.tag
            if (viewTag != null && viewTag is String && viewTag == tag) {
                viewList.add(childView)
            }
        }
        return viewList
    }

    fun translate(string: String): String {
        val matches = mutableMapOf<String, String>()

        val matchCollection = translationRegex.findAll(string)
        matchCollection.forEach { match ->
            if (match.groupValues.size == 2) {
                val key = match.groupValues[1]
                // This is never null, so a placeholder with no entry becomes its bare key:
                // "{$x.y$}" turns into "x.y".
                val translation = stringForIdentifier(key)
                translation?.let {
                    // Keyed by the full placeholder text, so a repeated placeholder is looked up
                    // once and every occurrence is replaced.
                    matches["{\$$key$}"] = it
                }
            }
        }

        var result = string
        matches.entries.forEach {
            result = result.replace(it.key, it.value)
        }

        return result
    }

    fun rawIdentifierFrom(string: String?): String? {
        if (string == null) {
            return null
        }

        val match = translationRegex.find(string)
        return match?.groupValues?.get(1)
    }

    fun stringForIdentifier(identifier: String): String? {
        var skip = false
        // Checks the most recently added provider first. A value equal to the identifier counts as
        // missing, and an empty value is remembered while earlier providers may still supply text.
        providers.asReversed().forEach { provider ->
            provider.stringForIdentifier(identifier)
                ?.takeIf { it != identifier }
                ?.let {
                    if (it == "") {
                        skip = true
                    } else {
                        return replaceAppleFormatSpecifiers(it)
                    }
                }
        }
        // Returns empty only if some provider gave an empty value and none gave text; otherwise
        // returns the identifier itself.
        return if (skip) "" else identifier
    }

    /**
     * Returns the key inside the first placeholder, or the input unchanged if there is none.
     */
    fun cleanKey(key: String): String {
        val match = translationRegex.find(key)
        match?.groupValues?.get(1)?.let {
            return it
        }
        return key
    }

    /**
     * Maps %@, %ld and %lu to the %s and %d forms that Java string formatting accepts.
     */
    private fun replaceAppleFormatSpecifiers(string: String): String {
        return string
            .replace("%@", "%s")
            .replace("%ld", "%d")
            .replace("%lu", "%d")
    }

    fun writeStrings(
        context: Context,
        language: TranslationLanguage,
        translations: TranslationsResponse
    ) {
        val fileName = "app_${language.iso639t1}.strings"
        val file = File(basePathForDownloadedLanguages(context), fileName)

        // Keys without a TEXT item are dropped. Quotes and newlines are escaped in the form that
        // loadFromString undoes, so a line break is written as \\n.
        val strings = translations.data.keys.mapNotNull { key ->
            val contentItems = translations.values(key)
            contentItems?.firstOrNull { it.type == ContentType.TEXT }?.let { contentItem ->
                val escapedValue = contentItem.data
                    .replace("\"", "\\\"")
                    .replace("\n", "\\\\n")
                "\"$key\" = \"$escapedValue\";"
            }
        }.joinToString("\n")

        // Replaces any earlier file for this language.
        file.writeText(strings)
    }
}
