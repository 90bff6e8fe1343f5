package net.torbeza.tripai

import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.torbeza.tripai.new_struct.MetroFareDistance
import net.torbeza.tripai.new_struct.MetroFareFixed
import net.torbeza.tripai.new_struct.MetroFareFixedDiscount
import net.torbeza.tripai.new_struct.MetroFareStation
import net.torbeza.tripai.new_struct.MetroGroupTrainType
import net.torbeza.tripai.new_struct.MetroIndirectTransfer
import net.torbeza.tripai.new_struct.MetroLine
import net.torbeza.tripai.new_struct.MetroRoute
import net.torbeza.tripai.new_struct.MetroRouteStation
import net.torbeza.tripai.new_struct.MetroRouteTransfer
import net.torbeza.tripai.new_struct.MetroSchedule
import net.torbeza.tripai.new_struct.MetroStation
import net.torbeza.tripai.new_struct.MetroStationRoute
import net.torbeza.tripai.new_struct.MetroStationSchedule
import net.torbeza.tripai.new_struct.MetroTrain
import net.torbeza.tripai.new_struct.MetroTransferTime
import net.torbeza.tripai.struct.MetroDataStorage as S

/** Packs rows little-endian in a record's @FromByte field order: b = 1, s = 2, i = 4 bytes. */
fun table(layout: String, vararg values: Int): ByteArray {
    val width = mapOf('b' to 1, 's' to 2, 'i' to 4)
    val buffer = ByteBuffer.allocate(values.size / layout.length * layout.sumOf { width[it]!! }).order(ByteOrder.LITTLE_ENDIAN)
    values.forEachIndexed { n, v ->
        when (layout[n % layout.length]) { 'b' -> buffer.put(v.toByte()); 's' -> buffer.putShort(v.toShort()); else -> buffer.putInt(v) }
    }
    return buffer.array()
}

/**
 * Two lines of company 3 meeting at station 3, set into MetroDataStorage as parsingData sets them:
 * line 4 runs route 1 (stations 1-2-3, direction 1), line 5 runs route 2 (3-4-5, direction 3),
 * 30 per hop, every stop in fare group 2. Weekday trains, 5 minutes per hop with a 1-minute stop:
 * route 1 leaves station 1 at 480 and 540, route 2 leaves station 3 at 500 and 560. Trains are
 * numbered route 2 first, so no train id equals its route id. Changing lines at station 3 takes 3
 * minutes. Station 2 has no departures listed (schedule index Int.MAX_VALUE).
 * Fare rows: group 2 with train type 1 is fare index 9; distance fares for indices 2 and 9; station
 * fares from 1 to 5 for indices 1, 2 and 9.
 */
object TwoLines {
    private val runs = listOf(2 to 500, 1 to 480, 2 to 560, 1 to 540)
    private val stops = mapOf(1 to listOf(1, 2, 3), 2 to listOf(3, 4, 5))

    fun load(mapType: Int) {
        S.mapType = mapType
        S.metroLine = MetroLine(table("bbibb", *(1..5).flatMap { listOf(3, it, 0, 0, 0) }.toIntArray())).init()
        S.metroRoute = MetroRoute(table("bb", 4, 1, 5, 3)).init()
        S.metroRouteStation = MetroRouteStation(table("sssb", *stops.flatMap { (r, st) -> st.flatMapIndexed { i, s -> listOf(r, s, if (i == 0) 0 else 30, 2) } }.toIntArray())).init()
        S.metroStationRoute = MetroStationRoute(table("ssb", 1, 1, 0, 2, 1, 1, 3, 1, 2, 3, 2, 0, 4, 2, 1, 5, 2, 2)).init()
        S.metroRouteTransfer = MetroRouteTransfer(table("ii", 46342, 92680, 92680, 46342)).init()
        S.metroIndirectTransfer = MetroIndirectTransfer(ByteArray(0)).init()
        S.metroTransferTime = MetroTransferTime(table("bsbsb", 4, 3, 5, 3, 3, 5, 3, 4, 3, 3)).init()
        S.metroTrain = MetroTrain(table("sbbsii", *runs.flatMapIndexed { n, (r, _) -> listOf(r, 1, 1, stops[r]!!.last(), 3 * n, 0) }.toIntArray())).init()
        S.metroSchedule = MetroSchedule(table("ss", *runs.flatMap { (r, t) -> stops[r]!!.flatMapIndexed { i, s -> listOf(s, (t + 5 * i) * 40 + listOf(0, 1, 39)[i]) } }.toIntArray())).init()
        // Per station, sorted by time: departures, and the arrivals of trains that end there.
        val times = (1..5).map { s -> runs.flatMapIndexed { n, (r, t) -> stops[r]!!.indexOf(s).let { i -> if (i < 0 || s == 2) listOf() else listOf((t + 5 * i + i % 2) * 300000 + n + 1) } }.sorted() }
        S.metroStationSchedule = MetroStationSchedule(table("i", *times.flatten().toIntArray())).init()
        S.metroStation = MetroStation(table("si", *(1..5).flatMap { s -> listOf(s, if (s == 2) Int.MAX_VALUE else times.take(s - 1).sumOf { it.size }) }.toIntArray())).init()
        S.metroGroupTrainType = MetroGroupTrainType(table("bbb", 2, 1, 9)).init()
        S.metroFareDistance = MetroFareDistance(table("bss", 2, 100, 1000, 2, 200, 1250, 9, 100, 150, 9, 200, 190)).init()
        S.metroFareStation = MetroFareStation(table("bsss", 1, 1, 5, 2300, 2, 1, 5, 2500, 9, 1, 5, 400)).init()
        S.metroFareFixed = MetroFareFixed(ByteArray(0)).init()
        S.metroFareFixedDiscount = MetroFareFixedDiscount(ByteArray(0)).init()
    }
}
