/*
 * Wraps a payload of any type under a single data field.
 */
package uk.co.lanbetro.gpstour.webservice

data class DataResponse<T>(
    val data: T
)
