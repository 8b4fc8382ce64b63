/*
 * Holds the optional descriptive text of a collection, such as its intro, distance and time.
 */
package uk.co.lanbetro.gpstour.webservice

data class InfoResponse(
    val intro: String?,
    val summary: String?,
    val bodyTranslated: String?,
    val additional: String?,
    val distance: String?,
    val time: String?
)
