/*
 * Holds a Moshi-parsed station list plus the id of the selected station. getCurrentStation scans
 * the list for a stationId equal to id and returns null when none matches.
 */
package cz.zaltarex.lepsitv.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class RadioData {

    @Json(name = "id")
    internal var id: Int = 0

    @Json(name = "list")
    internal var list: List<Station> = emptyList()

    fun getStationsList(): ArrayList<Station> {
        return ArrayList(list)
    }

    fun getCurrentStation(): Station? {
        for (station in list) {
            if (id == station.stationId) {
                return station
            }
        }
        return null
    }

    override fun toString(): String {
        return "RadioData [id = $id, list = $list]"
    }
}
