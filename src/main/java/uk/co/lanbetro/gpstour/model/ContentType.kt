/*
 * Content kinds; Gson maps the lowercase JSON strings onto these constants.
 */
package uk.co.lanbetro.gpstour.model

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("audio")
    AUDIO,

    @SerializedName("video")
    VIDEO,

    @SerializedName("html")
    HTML,

    @SerializedName("text")
    TEXT
}
