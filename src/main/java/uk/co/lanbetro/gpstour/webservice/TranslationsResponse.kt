/*
 * Groups content items by identifier. values returns null when the identifier is absent.
 */
package uk.co.lanbetro.gpstour.webservice

import uk.co.lanbetro.gpstour.model.ContentItem

data class TranslationsResponse(val data: Map<String, List<ContentItem>>) {
    fun values(identifier: String): List<ContentItem>? {
        return data[identifier]
    }
}
