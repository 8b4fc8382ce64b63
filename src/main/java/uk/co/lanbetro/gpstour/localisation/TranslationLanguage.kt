package uk.co.lanbetro.gpstour.localisation

import java.util.Locale

/**
 * A language known by both its ISO 639-1 code ("en") and its ISO 639-2 code ("eng"),
 * built from either of them.
 */
class TranslationLanguage(code: String) {
    val iso639t1: String
    val iso639t2: String

    init {
        // Two letters are taken as an ISO 639-1 code; any other length is taken as ISO 639-2.
        if (code.length == 2) {
            iso639t1 = code
            iso639t2 = Locale(code).isO3Language
        } else {
            iso639t2 = code
            // Searches the two-letter codes for one whose three-letter code matches. If none does,
            // the given code is used for both.
            iso639t1 = Locale.getISOLanguages().firstOrNull { Locale(it).isO3Language == code } ?: code
        }
    }
}
