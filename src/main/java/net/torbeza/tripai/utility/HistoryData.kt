/*
 * Holds a start station id, an end station id and a type string as one value record.
 */
package net.torbeza.tripai.utility

data class HistoryData(
    val startStationId: Int,
    val endStationId: Int,
    val type: String
)
