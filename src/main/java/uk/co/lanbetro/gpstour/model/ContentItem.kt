/*
 * Holds one content entry: data, type, optional caption and style.
 */
package uk.co.lanbetro.gpstour.model

data class ContentItem(
    val data: String, val type: ContentType, val caption: String?, val style: String?
)
