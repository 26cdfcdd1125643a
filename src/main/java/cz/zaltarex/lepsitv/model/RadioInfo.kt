package cz.zaltarex.lepsitv.model

/**
 * What a radio station plays now, as its station info URL (Station.stationInfoUrl) answers.
 */
class RadioInfo(val stationId: Int, val text: String)
