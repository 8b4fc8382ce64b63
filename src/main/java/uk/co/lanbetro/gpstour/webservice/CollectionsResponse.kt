/*
 * Pairs the place and page collection lists, each wrapped in a data envelope.
 */
package uk.co.lanbetro.gpstour.webservice

data class CollectionsResponse(
    val places: DataResponse<List<CollectionResponse>>,
    val pages: DataResponse<List<CollectionResponse>>
)
