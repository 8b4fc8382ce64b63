/*
 * Pairs a track path with a callback to run for it.
 */
package uk.co.lanbetro.gpstour.model

data class PlaylistRequest(val trackPath: String, private val callback: () -> Void) {
    /**
     * Equal to a String that matches trackPath. Otherwise uses Any's identity check.
     */
    override fun equals(other: Any?): Boolean = if (other is String && trackPath == other) true else super.equals(other)
    override fun hashCode(): Int = trackPath.hashCode() * 31 + callback.hashCode()

    fun executeCallback() {
        callback.invoke()
    }
}
