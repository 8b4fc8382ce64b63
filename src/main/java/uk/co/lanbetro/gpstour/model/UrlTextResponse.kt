package uk.co.lanbetro.gpstour.model

/**
 * Represents a single item responded from the web service.
 */
data class UrlTextResponse(
    /**
     * The URL where to fetch the item's content
     */
    val url: String?,

    /**
     * An optional String to be displayed in context of the linked URL or null.
     */
    val text: String?
)
