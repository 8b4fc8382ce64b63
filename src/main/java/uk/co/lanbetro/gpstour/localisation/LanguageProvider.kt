/*
 * A source of localised strings, looked up by identifier; null means it has no entry.
 */
package uk.co.lanbetro.gpstour.localisation

interface LanguageProvider {
    fun isAvailable(): Boolean
    fun stringForIdentifier(identifier: String): String?
}
