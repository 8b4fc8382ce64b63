/*
 * Holds strings added in code, with a repeated key overwriting the old value. It always reports
 * itself available, so addProvider accepts it even while empty.
 */
package uk.co.lanbetro.gpstour.localisation

class ManualLanguageProvider : LanguageProvider {
    private val table = mutableMapOf<String, String>()

    fun add(key: String, value: String) {
        table[key] = value
    }

    override fun stringForIdentifier(identifier: String): String? = table[identifier]

    override fun isAvailable(): Boolean = true
}
