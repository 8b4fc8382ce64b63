/*
 * Looks up identifiers as string resource names in the app's own package, and Localiser places it
 * first, making it the lowest-priority fallback.
 */
package uk.co.lanbetro.gpstour.localisation

import android.content.Context

class SystemLanguageProvider(private val context: Context) : LanguageProvider {
    private val packageName = context.packageName

    override fun isAvailable(): Boolean = true

    override fun stringForIdentifier(identifier: String): String? {
        val resourceId = context.resources.getIdentifier(identifier, "string", packageName)
        // getIdentifier returns 0 when no string resource has that name, and that case maps to
        // null.
        return if (resourceId == 0) {
            null
        } else {
            context.resources.getString(resourceId)
        }
    }
}
