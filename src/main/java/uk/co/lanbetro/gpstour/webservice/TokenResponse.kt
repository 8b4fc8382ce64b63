/*
 * Carries one token string, with generated equals, hashCode and copy.
 */
package uk.co.lanbetro.gpstour.webservice

data class TokenResponse(val token: String)
