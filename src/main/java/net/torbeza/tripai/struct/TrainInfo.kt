/*
 * Immutable value pairing a train id and direction type with a destination station name.
 */
package net.torbeza.tripai.struct

data class TrainInfo(
        val trainId: Int,
        val trainDirectType: Int,
        val trainDestStationName: String
)
