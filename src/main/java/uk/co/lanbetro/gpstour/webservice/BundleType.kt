/*
 * Lists the three kinds of bundle, and Gson maps each lowercase JSON value such as "trail" onto
 * its constant.
 */
package uk.co.lanbetro.gpstour.webservice

import com.google.gson.annotations.SerializedName

enum class BundleType {
    @SerializedName("place")
    PLACE,
    @SerializedName("page")
    PAGE,
    @SerializedName("trail")
    TRAIL
}
