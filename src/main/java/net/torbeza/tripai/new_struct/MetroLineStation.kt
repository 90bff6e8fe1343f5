/*
 * Holds one row per station on a line, with coordinates and drawing geometry for its label and
 * marker. Rows are sorted by line, then by station within each line. Index-based getters read a
 * single row, and the search methods find a row. init() also computes a latitude/longitude
 * bounding box, which isInArea uses as a quick test of whether a position lies near the network.
 */
package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.struct.signedToUnsigned
import net.torbeza.tripai.utility.binarySearchRange

class MetroLineStation(data: ByteArray) : MetroData<MetroLineStation>(data) {
    @FromByte(1) private val lineIdxArray = ByteArray(size)
    @FromByte(2) private val stationIdxArray = ShortArray(size)
    @FromByte(3) private val latArray = FloatArray(size)
    @FromByte(4) private val lonArray = FloatArray(size)
    @FromByte(5) private val labelXArray = FloatArray(size)
    @FromByte(6) private val labelYArray = FloatArray(size)
    @FromByte(7) private val labelWidthArray = FloatArray(size)
    @FromByte(8) private val labelHeightArray = FloatArray(size)
    @FromByte(9) private val ellipseXArray = FloatArray(size)
    @FromByte(10) private val ellipseYArray = FloatArray(size)
    @FromByte(11) private val radiusArray = FloatArray(size)

    /**
     * The sentinels start inverted, so any real row replaces them. With zero rows they stay
     * inverted and isInArea is false for every point.
     */
    private var minLat = Float.MAX_VALUE
    private var minLon = Float.MAX_VALUE
    private var maxLat = -Float.MAX_VALUE
    private var maxLon = -Float.MAX_VALUE

    override fun init(): MetroLineStation {
        super.init()
        // The scan reads latArray and lonArray as they stand after super.init(), so the box
        // reflects whatever that call left in them.
        for (idx in latArray.indices) {
            val lineLat = latArray[idx]
            val lineLon = lonArray[idx]
            if (lineLat < minLat) { minLat = lineLat }
            if (lineLat > maxLat) { maxLat = lineLat }
            if (lineLon < minLon) { minLon = lineLon }
            if (lineLon > maxLon) { maxLon = lineLon }
        }
        return this
    }

    fun getLineIdx(index: Int): Int = lineIdxArray[index].signedToUnsigned()

    fun getStationIdx(index: Int): Int = stationIdxArray[index].toInt()

    fun getLat(index: Int): Float = latArray[index]

    fun getLon(index: Int): Float = lonArray[index]

    fun getLabelX(index: Int): Float = labelXArray[index]

    fun getLabelY(index: Int): Float = labelYArray[index]

    fun getLabelWidth(index: Int): Float = labelWidthArray[index]

    fun getLabelHeight(index: Int): Float = labelHeightArray[index]

    fun getEllipseX(index: Int): Float = ellipseXArray[index]

    fun getEllipseY(index: Int): Float = ellipseYArray[index]

    fun getRadius(index: Int): Float = radiusArray[index]

    fun searchLineStationIdx(lineIdx: Int, stationIdx: Int): Int {
        val stationId = stationIdx.toShort()
        val lineIdxRange = lineIdxArray.binarySearchRange(lineIdx.toByte()) ?: return -1
        // The standard binarySearch returns an index into the whole array, not relative to the
        // run. A missing station gives a negative insertion value rather than -1, while a missing
        // line gives -1.
        return stationIdxArray.binarySearch(stationId, lineIdxRange.first, lineIdxRange.last + 1)
    }

    fun searchLineStationIdxByStationIdx(stationIdx: Int): Int {
        val stationId = stationIdx.toShort()
        // This is a linear scan over all lines that returns the first row for the station, or -1
        // when there is none.
        return stationIdxArray.indexOf(stationId)
    }

    fun isInArea(lat: Double, lon: Double): Boolean {
        // The box is widened by 0.1 degree on every side with strict bounds. A latitude span of
        // 25.0–25.2 accepts only 24.9 < lat < 25.3.
        return lat > minLat - 0.1 && lat < maxLat + 0.1
                && lon > minLon - 0.1 && lon < maxLon + 0.1
    }
}
