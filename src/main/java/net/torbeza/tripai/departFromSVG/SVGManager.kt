package net.torbeza.tripai.departFromSVG

import android.content.res.Resources
import android.view.View
import android.widget.Toast
import java.net.URLDecoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.torbeza.tripai.R
import net.torbeza.tripai.activity.BaseActivity
import net.torbeza.tripai.activity.IntroActivity
import net.torbeza.tripai.activity.MetroActivity
import net.torbeza.tripai.application.Application
import net.torbeza.tripai.event.MapScrollEvent
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.ActionLogger
import net.torbeza.tripai.utility.checkLocale
import net.torbeza.tripai.utility.distanceFromLatLon
import net.torbeza.tripai.view.NuuaToolbar

object SVGManager {
    private var mapWidthField : Int? = null

    /**
     * Throws a NullPointerException until `setMapWidthHeight` has filled `mapWidthField`.
     */
    val mapWidth : Int
        get() = mapWidthField!!

    private var mapHeightField : Int? = null

    /**
     * Like `mapWidth`, this fails until `setMapWidthHeight` has run.
     */
    val mapHeight : Int
        get() = mapHeightField!!

    var deviceXYPair : Pair<Float, Float>? = null
    var metroActivity : MetroActivity? = null
    var introActivity : IntroActivity? = null
    var drawBalloonStationId : Int? = null
    /**
     * Positions in `metroLineStation`, not station indexes; users turn them into station indexes
     * with `getStationIdx`. Null means no departure or destination is chosen.
     */
    var departureIndex : Int? = null
    var destinationIndex : Int? = null
    var mContext : Application? = null
    var curTime : Int? = null

    fun manageCallFromJavascript(urlFromJavascript: String) {
        // 형식: nuua://명령/인자1,인자2,...
        if (urlFromJavascript.startsWith("nuua://")) {
            val frameCommand = urlFromJavascript.substring(7)
            // The text is decoded before it is split, so an encoded comma in an argument also acts
            // as a separator.
            val parsedString = URLDecoder.decode(frameCommand, "utf-8")
            val spArguments = parsedString.indexOf("/")+1
            val arguments = parsedString.substring(spArguments).split(",")
            val spCommand = parsedString.indexOf("/")
            val command = parsedString.substring(0,spCommand)
            when (command) {
                "cancelRoute" -> metroActivity?.setRoute(null)
                "cancelDeparture" -> departureIndex = null
                "cancelDestination" -> destinationIndex = null
                "passTouchedCoordinate" -> findTouchedStation(arguments[0].toFloat(),arguments[1].toFloat())
            }
        }
    }

    /**
     * Returns a fixed width and height for each map type 1 to 12, and 1100 by 1100 for any other
     * value.
     */
    fun getMapWidthHeight(city: Int): Pair<Int, Int> {
        when (city) {
            1  -> return Pair(1900, 1400)
            2  -> return Pair(1500, 1200)
            3  -> return Pair(1100, 1300)
            4  -> return Pair(2700, 1700)
            5  -> return Pair(3300, 2400)
            6  -> return Pair(800, 700)
            7  -> return Pair(900, 900)
            8  -> return Pair(2200, 1800)
            9  -> return Pair(2100, 1500)
            10 -> return Pair(700, 700)
            11 -> return Pair(800, 800)
            12 -> return Pair(600, 600)
            else             -> return Pair(1100, 1100)
        }
    }

    /**
     * Caches the size for the current `MetroDataStorage.mapType`; call it again after the map type
     * changes.
     */
    fun setMapWidthHeight() {
        val pairWidthHeight = getMapWidthHeight(MetroDataStorage.mapType)

        mapWidthField = pairWidthHeight.first
        mapHeightField = pairWidthHeight.second
    }

    fun getSvgHeight(city: Int): Int {
        // The height comes from `MetroDataStorage.mapType`, whatever `city` is passed.
        val pair = getMapWidthHeight(MetroDataStorage.mapType)
        return pair.second
    }

    /**
     * Each constant holds the JavaScript function name that `callJavaScriptMethod` calls.
     */
    enum class JavascriptMethod(val method : String) {
        DRAW("draw"),
        CLEAR("done");
    }

    /**
     * Touches are ignored while a route is shown. Labels are tested over every position before any
     * circle, so a point inside both a label and a circle picks the label's station.
     */
    private fun findTouchedStation(x: Float, y: Float) {
        if(metroActivity?.metroFragment?.mwvMetro!=null && metroActivity!!.metroFragment?.mwvMetro!!.isRouteShowing())
            return
        // 역 이름 라벨이 눌렸을 때
        var strResult: Array<String?>
        // The `run` block keeps this loop's `i` and `size` apart from those of the circle loop
        // below.
        run {
            var i = 0
            val size = MetroDataStorage.metroLineStation.size
            while (i < size) {
                val labelX = MetroDataStorage.metroLineStation.getLabelX(i)
                val labelY = MetroDataStorage.metroLineStation.getLabelY(i)
                // Labels are centered on `labelX` and `labelY`. With `labelX` 100 and a width of
                // 40, the hit range is 80 to 120, ends included.
                val labelW = MetroDataStorage.metroLineStation.getLabelWidth(i) / 2.toDouble()
                val labelH = MetroDataStorage.metroLineStation.getLabelHeight(i) / 2.toDouble()

                if (labelX - labelW <= x && x <= labelX + labelW
                        &&labelY - labelH <= y && y <= labelY + labelH) {

                    val stationIndex = MetroDataStorage.metroLineStation.getStationIdx(i)
                    // Popup payload: [0] the position index, [1] the station name, [2] an empty
                    // string, [3] the name from `metroStationOGStringArray`, or null when that
                    // array is empty.
                    strResult = arrayOfNulls(4)
                    strResult[0] = i.toString()  // 역의 위치 번호
                    strResult[1] = MetroDataStorage.metroStationStringArray[stationIndex ] // 역 명
                    strResult[2] = ""

                    val stationOGName = if(MetroDataStorage.metroStationOGStringArray.isNotEmpty()) MetroDataStorage.metroStationOGStringArray[stationIndex ] else null
                    strResult[3] = stationOGName
                    metroActivity?.runOnUiThread {
                        metroActivity?.metroFragment?.mwvMetro?.removeBalloonView()
                    }
                    metroActivity?.floatingPopUpMenu(strResult)
                    ActionLogger.action(230,stationIndex)
                    // Returns at once, so the balloon removal at the end of this method only runs
                    // when nothing was hit.
                    return
                }
                i++
            }
        }

        // ellipse가 눌렸을 때

        val size = MetroDataStorage.metroLineStation.size
        var i = 0
        while (i < size) {
            val clickRadius = MetroDataStorage.metroLineStation.getRadius(i)
            // A circle is hit when the point lies within `getRadius(i)` of its center, edge
            // included.
            if (pointDistance(x, y, MetroDataStorage.metroLineStation.getEllipseX(i), MetroDataStorage.metroLineStation.getEllipseY(i)) <= clickRadius) {
                val stationIndex =  MetroDataStorage.metroLineStation.getStationIdx(i)
                strResult = arrayOfNulls<String>(4)
                strResult[0] = i.toString()
                strResult[1] = MetroDataStorage.metroStationStringArray[MetroDataStorage.metroLineStation.getStationIdx(i)]
                strResult[2] = ""
                val stationOGName = if(MetroDataStorage.metroStationOGStringArray.isNotEmpty()) MetroDataStorage.metroStationOGStringArray[stationIndex ] else null
                strResult[3] = stationOGName
                metroActivity?.runOnUiThread {
                    metroActivity?.metroFragment?.mwvMetro?.removeBalloonView()
                }
                metroActivity?.floatingPopUpMenu(strResult)
                ActionLogger.action(230,stationIndex)
                return
            }
            i++
        }
        // A touch that hits nothing still clears any open balloon.
        metroActivity?.runOnUiThread {
            metroActivity?.metroFragment?.mwvMetro?.removeBalloonView()
        }
    }

    // 두 점 사이의 거리를 구한다
    private fun pointDistance(ax: Float, ay: Float, bx: Float, by: Float): Double {
        // Euclidean distance; for example, (0,0) and (3,4) are 5.0 apart.
        return Math.sqrt(Math.pow((ax - bx).toDouble(), 2.0) + Math.pow((ay - by).toDouble(), 2.0))
    }
    /**
     * `DRAW` with "a" loads `javascript:draw("a")`. `loadUrl` runs on the UI thread because
     * WebView calls must be made there.
     */
    fun callJavaScriptMethod(method : JavascriptMethod, param : String) {
        metroActivity?.runOnUiThread {
            metroActivity?.metroFragment?.mwvMetro?.loadUrl("javascript:" + method.method + "(\"" + param + "\")")
        }
    }

    /**
     * Calls the function with no arguments, for example `javascript:done()` for `CLEAR`.
     */
    fun callJavaScriptMethod(method : JavascriptMethod) {
        metroActivity?.runOnUiThread {
            metroActivity?.metroFragment?.mwvMetro?.loadUrl("javascript:" + method.method + "()")
        }
    }

    /**
     * Builds "x,y,type" from `ImageType.type`; (10.0, 20.5, `IMAGE_TYPE_DEPARTURE`) gives
     * "10.0,20.5,6".
     */
    fun makeVertexInformation(ellipseX: Double, ellipseY: Double, type: ImageType): String {
        return "$ellipseX,$ellipseY,${type.type}"
    }

    /**
     * Same format as the three-argument overload, with `distance` appended as a fourth field.
     */
    fun makeVertexInformation(ellipseX: Double, ellipseY: Double, type: ImageType, distance: String): String {
        return "$ellipseX,$ellipseY,${type.type},${distance}"
    }
    data class FloatingStationView(
            val stationType: Int, // 일반 역, 환승역
            val seq: Int,
            val currentStationId: Int,
            val nextStationId: Int? = null) {

        companion object {
            const val NORMAL_STATION_FLOATING_VIEW: Int = 1
            const val TRANSFER_STATION_FLOATING_VIEW: Int = 2
        }

        /**
         * `stationType` dominates while `seq` stays below 1000. A transfer station with seq 5
         * scores 2005, above a normal station with seq 999 at 1999.
         */
        fun getImportanceScore() :  Int{
            return stationType * 1000 + seq
        }
    }
    /**
     * Each `type` is the numeric code written into the strings that `makeVertexInformation`
     * builds.
     */
    enum class ImageType(val type : Int) {
        IMAGE_TYPE_CIRCLE_GENERAL(0),
        IMAGE_TYPE_CIRCLE_TRANSFER(1),
        IMAGE_TYPE_CIRCLE_NEARBY(2),
        IMAGE_TYPE_CIRCLE_NEARBY_MAX(3),
        IMAGE_TYPE_DEPARTURE_CANCELABLE(4),
        IMAGE_TYPE_DESTINATION_CANCELABLE(5),
        IMAGE_TYPE_DEPARTURE(6),
        IMAGE_TYPE_DESTINATION(7),
        IMAGE_TYPE_POPUP(8),
        IMAGE_TYPE_SEARCHED(9);
    }

    fun startSearchRoute() {
        // Does nothing until both ends are chosen. Both positions are mapped to station indexes,
        // so two positions of the same station count as one station.
        if (departureIndex != null && destinationIndex != null) {
            // The indirect-transfer check runs before the same-station check. Both reset the
            // toolbar to TOOLBAR_METRO and stop.
            if (MetroDataStorage.metroIndirectTransfer.checkIfIndirectTransfer(MetroDataStorage.metroLineStation.getStationIdx(departureIndex!!), MetroDataStorage.metroLineStation.getStationIdx(destinationIndex!!))) {
                Toast.makeText(metroActivity, res.getString(R.string.m0538), Toast.LENGTH_LONG).show()
                metroActivity?.nuuaToolbar?.changeToolbar(NuuaToolbar.TOOLBAR_METRO)
                return
            }

            if (MetroDataStorage.metroLineStation.getStationIdx(departureIndex!!) == MetroDataStorage.metroLineStation.getStationIdx(destinationIndex!!)) {
                Toast.makeText(metroActivity, res.getString(R.string.m0539), Toast.LENGTH_SHORT).show()
                metroActivity?.nuuaToolbar?.changeToolbar(NuuaToolbar.TOOLBAR_METRO)
                return
            }
            try {

                // The progress bar and blind are shown before the search starts; hiding them after
                // success is left to the callee.
                metroActivity?.runOnUiThread {
                    metroActivity?.progressBar?.visibility = View.VISIBLE
                    metroActivity?.blind?.visibility = View.VISIBLE
                }
                // The route is loaded off the calling thread. The `catch` below only sees
                // exceptions thrown while launching, not those raised inside `loadNewMetroRoute`.
                GlobalScope.launch {
                    // Passes -1 as the time argument, where the other overload passes its `time`
                    // parameter.
                    metroActivity?.loadNewMetroRoute(MetroDataStorage.metroLineStation.getStationIdx(departureIndex!!),
                            MetroDataStorage.metroLineStation.getStationIdx(destinationIndex!!), -1)
                }
            } catch (ex: Exception) {
                Toast.makeText(metroActivity, "error", Toast.LENGTH_SHORT).show()
                BaseActivity.Log.e(ex.message)
                ex.printStackTrace()
                metroActivity?.runOnUiThread {
                    metroActivity?.progressBar?.visibility = View.GONE
                    metroActivity?.blind?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Unlike the overload without arguments, this one skips the indirect-transfer and same-station
     * checks.
     */
    fun startSearchRoute(time: Int) {
        if (departureIndex != null && destinationIndex != null) {
            try {
                metroActivity?.runOnUiThread {
                    metroActivity?.progressBar?.visibility = View.VISIBLE
                    metroActivity?.blind?.visibility = View.VISIBLE
                }
                GlobalScope.launch {
                    metroActivity?.loadNewMetroRoute(MetroDataStorage.metroLineStation.getStationIdx(departureIndex!!),
                            MetroDataStorage.metroLineStation.getStationIdx(destinationIndex!!), time) }
            } catch (ex: Exception) {
                Toast.makeText(metroActivity, "error", Toast.LENGTH_SHORT).show()
                BaseActivity.Log.e(ex.message)
                ex.printStackTrace()
                metroActivity?.runOnUiThread {
                    metroActivity?.progressBar?.visibility = View.GONE
                    metroActivity?.blind?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * `stationId` must be a decimal integer, or `toInt` throws; it is used as a position in
     * `metroLineStation`.
     */
    fun drawSearchedStationInNative(stationId:String) {
        metroActivity?.metroFragment?.mwvMetro?.clearNearbyView()
        val stationId = stationId.toInt()
        val stationIndex = MetroDataStorage.metroLineStation.getStationIdx(stationId)
        var nearByChunks = arrayOfNulls<String>(4)
        nearByChunks[0] = stationId.toString()
        nearByChunks[1] = MetroDataStorage.metroStationStringArray[MetroDataStorage.metroLineStation.getStationIdx(stationId)]

        val lineSet = HashSet<Int>()
        // Lines are numbered from 1 to `metroLine.size`, and a line is listed when
        // `searchLineStationIdx` finds the station on it (a result of 0 or more).
        for (i in 0 until MetroDataStorage.metroLine.size) {
            if(MetroDataStorage.metroLineStation.searchLineStationIdx(i+1, stationIndex) >= 0) {
                lineSet.add(i+1)
            }
        }
        var strLine = ""
        var seperator = ""
        // Names are joined with ", ", such as "A, B" for two lines. HashSet order decides their
        // sequence, so it need not follow line numbers.
        for (item: Int in lineSet) {
            strLine += seperator
            strLine += MetroDataStorage.metroLineStringArray[item]
            seperator = ", "
        }
        nearByChunks[2] = strLine

        val stationOGName = if(MetroDataStorage.metroStationOGStringArray.isNotEmpty()) MetroDataStorage.metroStationOGStringArray[stationIndex ] else null
        nearByChunks[3] = stationOGName
        metroActivity?.metroFragment?.mwvMetro?.addFloatingBalloonView(nearByChunks)

        // 선택된 역으로 이동시키기
        val searchResultChunk = StringBuffer().append(MetroDataStorage.metroLineStation.getEllipseX(stationId)).append(";").append(MetroDataStorage.metroLineStation.getEllipseY(stationId))
        // Scrolls the map to "x;y", the station's circle center, by posting a `MapScrollEvent` on
        // the UI thread.
        metroActivity?.runOnUiThread {
            metroActivity?.busProvider?.post(MapScrollEvent(2, searchResultChunk.toString()))
        }
    }

    /**
     * Both overlays are cleared first, so each call replaces the previous nearby markers.
     */
    fun drawNearByStationsInNative(latitude: Float, longitude: Float) {
        metroActivity?.metroFragment?.mwvMetro?.clearNearbyView()
        metroActivity?.metroFragment?.mwvMetro?.removeBalloonView()

        // 근접역을 찾을 때 마다 첫 정거장 포지션을 잡는다.

        val strResult = StringBuffer()
        val usedStationIndexSet = HashSet<Int>()
        var firstStationIndex = -1
        // The starting minimum of 10000 is above any distance that passes the 1.5 cutoff, so the
        // first station in range always becomes the current nearest.
        var minStationDistance = 10000.0
        var nearByCount = 0
        for (i in 0 until MetroDataStorage.metroLineStation.size) {
            val index = MetroDataStorage.metroLineStation.getStationIdx(i)
            // Only the first position of each station is considered; it is marked as used before
            // the distance test, so later positions of that station are skipped even when the
            // first was out of range.
            if (usedStationIndexSet.contains(index))
                continue
            usedStationIndexSet.add(index)
            val distance = distanceFromLatLon(latitude, longitude, MetroDataStorage.metroLineStation.getLat(i), MetroDataStorage.metroLineStation.getLon(i))
            if (distance > 1.5) continue
            nearByCount++
            if (distance < minStationDistance) {
                // When a closer station appears, the previous nearest is shown as an ordinary
                // nearby marker. In the end every station in range gets `addNearbyView` once,
                // except the final nearest.
                if (firstStationIndex != -1) {
                    metroActivity?.metroFragment?.mwvMetro?.addNearbyView(firstStationIndex, minStationDistance)
                }
                firstStationIndex = i
                minStationDistance = distance
            } else if (firstStationIndex != -1) {
                metroActivity?.metroFragment?.mwvMetro?.addNearbyView(i, distance)
            }
        }

// 근접역 위치 이동
        if (firstStationIndex != -1) {
            // The nearest station gets its own marker. The scroll payload is "x;y;distance" for
            // its circle center and distance.
            metroActivity?.metroFragment?.mwvMetro?.addMostNearbyView(firstStationIndex, minStationDistance)
            val searchResultChunk = StringBuffer().append(MetroDataStorage.metroLineStation.getEllipseX(firstStationIndex)).append(";").append(MetroDataStorage.metroLineStation.getEllipseY(firstStationIndex)).append(";").append(minStationDistance)
            metroActivity?.runOnUiThread {
                metroActivity?.busProvider?.post(MapScrollEvent(3, searchResultChunk.toString()))
            }

            metroActivity?.metroFragment?.mwvMetro?.animateNearby()
        }
        // Shows a toast when no station was within 1.5 of the given coordinates.
        if (nearByCount == 0) {
            metroActivity?.runOnUiThread {
                Toast.makeText(metroActivity, res.getString(R.string.m0540), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun removeBalloonView() {
        metroActivity?.metroFragment?.mwvMetro?.removeBalloonView()
    }


    /**
     * Takes resources from `introActivity` first, then `metroActivity`, then `mContext`.
     * `checkLocale` is called on that context first. It throws if all three are null.
     */
    val res: Resources
        get() =
            if(introActivity != null) {
                val ctx = introActivity!!.baseContext
                ctx.checkLocale()
                ctx.resources
            }
            else if(metroActivity != null) {
                val ctx = metroActivity!!.baseContext
                ctx.checkLocale()
                ctx.resources
            } else {
                mContext!!.checkLocale()
                mContext!!.resources
            }
}
