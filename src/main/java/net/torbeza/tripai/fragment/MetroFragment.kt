/*
 * Shows a metro map as SVG inside a MetroWebView and draws selected routes over it, with a bottom
 * sheet that lists the route steps. Otto bus events drive it: MapLoadEvent rebuilds or reloads the
 * web view, MapShowEvent shows or hides it, MapScrollEvent pans the map or fits it to bounds, and
 * RouteSelectEvent fills the adapter, opens the sheet and draws the route after the next layout.
 * Drawing walks each line segment of a PublicPath, builds argument strings and calls JavaScript
 * functions in the loaded page through loadUrl, then fits the map to the collected station
 * coordinates. onCreate must run before onCreateView, because setWebView reads the display metrics
 * and the adapter is attached to the list there.
 */
package net.torbeza.tripai.fragment

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.otto.Subscribe

import java.net.URLDecoder

import net.torbeza.tripai.R
import net.torbeza.tripai.adapter.NewMetroPathAdapter
import net.torbeza.tripai.application.Application
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.event.MapLoadEvent
import net.torbeza.tripai.event.MapScrollEvent
import net.torbeza.tripai.event.MapShowEvent
import net.torbeza.tripai.event.RouteSelectEvent
import net.torbeza.tripai.event.TimePickerEvent
import net.torbeza.tripai.new_struct.MetroRoadPath
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.widget.MetroWebView

/**
 * Every map handler dereferences mwvMetro with !!, so each one relies on onCreateView having
 * created the view first.
 */
class MetroFragment() : BaseFragment() {

    private lateinit var application: Application
    /**
     * Created empty in onCreate; each RouteSelectEvent replaces its data with that event's detail
     * list.
     */
    private lateinit var adapter: NewMetroPathAdapter

    /**
     * setWebView removes and adds mwvMetro here, so this fragment keeps at most one map view in
     * the container.
     */
    private lateinit var container: RelativeLayout

    lateinit var bottomSheetBehavior : BottomSheetBehavior<LinearLayout>
    lateinit var bottomSheetLayout : LinearLayout
    /**
     * Made visible when a route is shown and set to GONE again by setRouteHiding.
     */
    lateinit var blank : View

    /**
     * densityDpi sizes the web view and turns content height into density-independent units for
     * the JavaScript zoom call.
     */
    private lateinit var dm: DisplayMetrics

    /**
     * Replaced on each setWebView call, so any reference to an earlier instance is stale after a
     * MapLoadEvent.
     */
    var mwvMetro: MetroWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        application = requireContext().applicationContext as Application        ;   // refer to the application instance
        dm = resources.displayMetrics                                               ;   // display metrics of the device
        adapter = NewMetroPathAdapter(requireContext(), ArrayList(), false) ;   // route list adapter
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_metro, container, false)

        // Pans the window instead of resizing it when the soft keyboard opens, so the map layout
        // keeps its size.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        ButterKnife.bind(this, view)

        val rvPathList: RecyclerView = view.findViewById(R.id.rvMetroPathList)
        this.container = view.findViewById(R.id.webViewContainer)

        bottomSheetLayout = view.findViewById(R.id.detail_bottom_sheet_layout)
        // The sheet starts hidden; setRouteShowing collapses it once a route arrives.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        blank = view.findViewById(R.id.blank)

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Returning to the collapsed state scrolls the list back to the first step, so the
                // peek area shows the start of the route.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) view.findViewById<RecyclerView>(R.id.rvMetroPathList).scrollToPosition(0)
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Any drag shows the handle image; nothing in this class hides it again.
                view.findViewById<ImageView>(R.id.detail_bottom_sheet_handle).visibility = View.VISIBLE
            }
        })

        rvPathList.adapter = adapter                                                            ;   // set the adapter to recyclerview

        // Must follow the container lookup above, since setWebView adds the map view to that
        // container.
        setWebView()

        return view
    }

    /**
     * initiate [mwvMetro] with [container]
     */
    private fun setWebView() {

        // Drops the previous map view first, so repeated calls do not stack web views in the
        // container.
        if(mwvMetro != null) {
            container.removeView(mwvMetro)
            mwvMetro = null
        }

        // mapType and densityDpi are read once at construction, so a later change to
        // MetroDataStorage.mapType only takes effect through another setWebView call.
        mwvMetro = MetroWebView(activity, MetroDataStorage.mapType, dm.densityDpi, busProvider)

        mwvMetro!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Returning true consumes long clicks and stops the web view's default long-press
        // handling.
        mwvMetro!!.setOnLongClickListener { true }
        container.addView(mwvMetro)

        loadMap()
    }

    /**
     * load [mwvMetro] with each data in [MetroDataStorage]
     */
    private fun loadMap() {
        // Puts the local SVG fragment in place of the "///LABEL N LINENAME///" marker in the main
        // SVG and loads the result as SVG markup. The asset base URL makes relative references in
        // that markup resolve to files under the app's assets folder.
        mwvMetro!!.loadDataWithBaseURL(
            "file:///android_asset/",
            MetroDataStorage.svgStringMain.replace("///LABEL N LINENAME///", MetroDataStorage.svgStringLocal, false),
            "image/svg+xml", "utf-8", null);
    }

    /**
     * Moves the content width toward a per-city target in at most ten zoom steps in one direction,
     * and stops once the width reaches or crosses the target. Cities 1 and 2 target 2200 and 7290
     * pixels. Any other city targets 0, so the map is zoomed out ten times. Example: a width of
     * 3000 against a target of 2200 zooms out until the width is 2200 or less, or until ten steps
     * have passed.
     */
    private fun zoom() {
        val desireWidth = when (application.userCity) {
            1 -> {
                2200
            }
            2 -> {
                7290
            }
            else -> {
                0
            }
        }

        // The two branches exclude each other, so a width already equal to the target leaves the
        // zoom unchanged.
        if (mwvMetro!!.contentWidth > desireWidth) {
            for (i in 0..9) {
                if (mwvMetro!!.contentWidth <= desireWidth) break
                mwvMetro!!.zoomOut()
            }
        } else if (mwvMetro!!.contentWidth < desireWidth) {
            for (i in 0..9) {
                if (mwvMetro!!.contentWidth >= desireWidth) break
                mwvMetro!!.zoomIn()
            }
        }
    }

    /**
     * event of load map, start generate new map
     */
    @Subscribe fun onMapLoadEvent(event: MapLoadEvent) {
        // Builds a fresh web view and loads the map into it; onMapLoad also subscribes to
        // MapLoadEvent and calls loadMap on the same event.
        setWebView()
    }

    /**
     * event of showing or hiding [mwvMetro]
     */
    @Subscribe fun onMapShowEvent(event: MapShowEvent) {
        // Uses GONE rather than INVISIBLE, so the hidden map takes no layout space.
        if(event.show) mwvMetro!!.visibility = View.VISIBLE
        else mwvMetro!!.visibility = View.GONE
    }

    /**
     * scrolling to marker on [mwvMetro]
     * by decoding URLEncoded parameters separated by ';'
     * idx 0 fits the map to the given bounds,
     * idx 2 and 3 convert the given coordinate into panning coordinate in [mwvMetro]
     * animation duration is 300
     */
    @Subscribe fun onMapScrollEvent (event: MapScrollEvent) {

        // SVG size in map units; it is the divisor that scales marker coordinates into content
        // pixels.
        val svgWidth : Int      = SVGManager.mapWidth
        val svgHeight : Int     = SVGManager.mapHeight

        // idx 0 fits the map to bounds, and idx 2 and 3 centre it on a point; any other value only
        // reaches the zoom call at the end. Parse errors in every case are caught and ignored,
        // which leaves the map where it was.
        when(event.idx) {
            0 -> {
                try {
                    // dropLastWhile strips empty fields left by a trailing ';', so "1;2;3;4;"
                    // still yields four values.
                    val data = URLDecoder.decode(event.text, "UTF-8").split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (data.size >= 4) {
                        // Fields are passed in the order 0, 2, 1, 3, which puts fields 0 and 1
                        // where startJavascriptRouteDrawer's fitBounds call puts its x bounds.
                        mwvMetro!!.fitBounds(data[0].toDouble(), data[2].toDouble(), data[1].toDouble(), data[3].toDouble(), 300)
                    }
                } catch (e : Exception) {  }
            }
            2 -> {
                try {

                    val data: Array<String?> = URLDecoder.decode(event.text, "UTF-8").split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (data.size >= 2) {

                        // Zooming first makes the contentWidth read below match the scale the
                        // scroll targets are computed for.
                        zoom()

                        val contentWidth : Int      = mwvMetro!!.contentWidth
                        // Height comes from the width and the SVG aspect ratio rather than from
                        // the view, so both axes share one scale.
                        val contentHeight : Int     = (contentWidth * svgHeight / svgWidth)

                        // Both coordinates are scaled by contentWidth / svgWidth, with the
                        // multiplication done before the integer division. Example: x = 500,
                        // svgWidth = 2000 and contentWidth = 4000 give markerX = 1000.
                        val markerX : Int      = data[0]!!.toDouble().toInt() * contentWidth / svgWidth
                        val markerY : Int      = data[1]!!.toDouble().toInt() * contentWidth / svgWidth

                        // Subtracting half the view size centres the marker: markerX = 1000 in a
                        // view 1080 wide gives a target scrollX of 460.
                        var actualToScrollX : Int = markerX - (mwvMetro!!.width / 2)
                        var actualToScrollY : Int = markerY - (mwvMetro!!.height / 2)

                        // Clamps the target to the range from 0 to the content size minus the view
                        // size, so the pan never runs past the map edges; with contentWidth 4000
                        // and width 1080 the largest scrollX is 2920.
                        actualToScrollX = if (actualToScrollX < 0) 0 else if (actualToScrollX > contentWidth - mwvMetro!!.width ) contentWidth - mwvMetro!!.width else actualToScrollX
                        actualToScrollY = if (actualToScrollY < 0) 0 else if (actualToScrollY > contentHeight - mwvMetro!!.height) contentHeight - mwvMetro!!.height else actualToScrollY

                        val animTime = 300L

                        // Two separate 300 ms animators move both scroll axes together through the
                        // view's scrollX and scrollY properties.
                        ObjectAnimator.ofInt(mwvMetro, "scrollX", mwvMetro!!.scrollX, actualToScrollX).setDuration(animTime).start()
                        ObjectAnimator.ofInt(mwvMetro, "scrollY", mwvMetro!!.scrollY, actualToScrollY).setDuration(animTime).start()

                    }
                } catch (e : Exception) {  }
            }
            3 -> {
                try {
                    val data: Array<String?> = URLDecoder.decode(event.text, "UTF-8").split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
                    // This case needs three fields even though it reads only the first two;
                    // shorter input shows a toast instead of panning.
                    if (data.size >= 3) {

                        zoom()

                        val contentWidth : Int      = mwvMetro!!.contentWidth
                        // Unlike case 2, this reads the reported content height and scales y by
                        // contentHeight / svgHeight, so the two axes can scale differently.
                        val contentHeight : Int     = mwvMetro!!.contentHeight

                        val markerX : Int      = data[0]!!.toFloat().toInt() * contentWidth / svgWidth
                        val markerY : Int      = data[1]!!.toFloat().toInt() * contentHeight / svgHeight
                        var actualToScrollX : Int = markerX - (mwvMetro!!.width / 2)
                        var actualToScrollY : Int = markerY - (mwvMetro!!.height / 2)

                        actualToScrollX = if (actualToScrollX < 0) 0 else if (actualToScrollX > contentWidth - mwvMetro!!.width ) contentWidth - mwvMetro!!.width else actualToScrollX
                        actualToScrollY = if (actualToScrollY < 0) 0 else if (actualToScrollY > contentHeight - mwvMetro!!.height) contentHeight - mwvMetro!!.height else actualToScrollY

                        val animTime = 300L

                        ObjectAnimator.ofInt(mwvMetro, "scrollX", mwvMetro!!.scrollX, actualToScrollX).setDuration(animTime).start()
                        ObjectAnimator.ofInt(mwvMetro, "scrollY", mwvMetro!!.scrollY, actualToScrollY).setDuration(animTime).start()
                    } else {
                        Toast.makeText(requireContext(), getString(R.string.m0030), Toast.LENGTH_SHORT).show()
                    }
                } catch (e : Exception) {  }
            }
        }

        // Runs after every case, failed parses included. It passes content height divided by
        // densityDpi/160 to the page's zoom function, which turns pixels into density-independent
        // units: 3200 px at 480 dpi gives about 1066.7.
        mwvMetro!!.loadUrl("javascript:zoom(" + mwvMetro!!.contentHeight.toFloat() / (dm.densityDpi / 160f) + ")")
    }

    /**
     * load map again
     */
    @Subscribe fun onMapLoad (event: MapLoadEvent) {
        // Reloads the SVG into the current view without recreating it, so mwvMetro must already
        // exist.
        loadMap()
    }

    /**
     * if route is selected, draw route on [mwvMetro]
     * @see [drawRoute]
     */
    @Subscribe fun setRouteShowing(event: RouteSelectEvent) {

        // Tells the adapter to show original station names whenever the city's language type
        // differs from the selected one.
        adapter.containsOriginalName = MetroDataStorage.currentCity.langType != MetroDataStorage.langType
        adapter.dataList = event.detailDataList

        // The overlay and sheet appear at once, but the route is drawn only when the web view next
        // lays out; if no layout change follows, no route is drawn.
        blank.visibility = View.VISIBLE
        bottomSheetLayout.visibility = View.VISIBLE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        // draw route on the next layout change of the webview, then stop listening
        mwvMetro!!.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                drawRoute(event.path)
                v!!.removeOnLayoutChangeListener(this)
            }
        })
    }

    /**
     * show bottomsheet hidden due to [setEndingRouteShowing]
     */
    fun setReadyRouteShowing() {
        // Making the sheet non-hideable first stops a drag from dismissing it once it is expanded.
        bottomSheetBehavior.isHideable = false
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * hide bottomsheet
     */
    fun setEndingRouteShowing() {
        // isHideable must be true before STATE_HIDDEN is set, or the behavior does not accept the
        // hidden state.
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // GONE also takes the sheet out of layout; setRouteShowing makes it visible again.
        bottomSheetLayout.visibility = View.GONE
    }

    /**
     * delete route on [mwvMetro], hide [blank], expand bottomsheet
     */
    fun setRouteHiding() {
        // Clears the drawn route through the page's deleteDrawRoute function.
        deleteRoute()

        blank.visibility = View.GONE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Order matters: the old drawing is removed, route display is ended, the new segments are
     * sent, and then startRouteShowing is posted to the UI thread of SVGManager.metroActivity. If
     * that activity reference is null, the last step is skipped.
     */
    private fun drawRoute(publicPath: PublicPath) {
        /**
         * Show paths
         */
        this.deleteRoute()

        mwvMetro!!.endRouteShowing()
        this.startJavascriptRouteDrawer(publicPath)
        SVGManager.metroActivity?.runOnUiThread(object : Runnable {
            override fun run() {
                mwvMetro!!.startRouteShowing()
            }
        });
    }

    private fun deleteRoute() {
        deleteJavascriptDrawedRoute()
    }

    /**
     * Builds a javascript: URL, so params must already be valid JavaScript argument text; an empty
     * string calls the function with no arguments.
     */
    private fun callJavaScriptMethod(methodName: String, params: String) {
        mwvMetro!!.loadUrl("javascript:$methodName($params)")
    }

    private fun deleteJavascriptDrawedRoute() {
        callJavaScriptMethod("deleteDrawRoute", "")
    }

    /**
     * Returns early for an empty route. Otherwise it sends the line and route index, the route's
     * station ids as an array, the two indirect station values, and the remaining real stations as
     * separate trailing arguments. Example: 2, 5, [10,11,12], 10, 12 with real stations [10,11]
     * produce "2, 5,[10,11,12], 10, 12, 10, 11".
     */
    private fun callDrawRouteMethod(
        lineIdx: Int,
        routeIdx: Int,
        stationIdxList: ArrayList<Int>,
        indDepStation: Int,
        indDesStation: Int,
        realStationList: ArrayList<Int>
    ) {
        if (stationIdxList.isEmpty()) {
            return
        }

        var params = "$lineIdx, $routeIdx,"
        params += "[" + stationIdxList.joinToString (separator = ",") + "]"

        params += ", "
        params += "$indDepStation, "
        params += "$indDesStation, "

        // Every value except the last gets a trailing ", ", so the stations become plain
        // comma-separated arguments.
        for ((idx, value) in realStationList.withIndex()) {
            params += if (idx == realStationList.lastIndex) {
                value.toString()
            } else {
                "$value, "
            }
        }


        println("param : ($params)")

        callJavaScriptMethod("drawRoute", params)
    }

    /**
     * Draws the track between stations as a chain of path segments: the first starts at startIdx,
     * and each later one starts where the one before it ended.
     */
    private fun callDrawRouteContinuous(
        stationIdxList: List<Int>,
        color: Int,
        startIdx: Int,
        roadPathList: ArrayList<MetroRoadPath.PathData>
    ) {
        if (roadPathList.isEmpty()) {
            return
        }

        var data = ""

        var curIdx = startIdx
        data += "[" + stationIdxList.joinToString (separator = ",") + "]"
        data +=  ", \"#"
        // toHexString gives eight digits for an opaque ARGB color, and dropping the first two
        // removes the alpha: 0xFF00AA00 becomes "00aa00" and is sent as "#00aa00".
        data += Integer.toHexString(color).substring(2)
        data += "\","

        val datas : MutableList<String> = mutableListOf()
        for (pathData in roadPathList) {
            datas.add("[${pathData.lineId},'P${pathData.lineId}_${pathData.pathId}',${curIdx},${pathData.endStationId}]")
            curIdx = pathData.endStationId
        }

        data += datas.joinToString (separator = ",")

        println("param1 : ($data)")

        callJavaScriptMethod("drawRouteBetweenTwoPoint", data)
    }

    // parameter : station list (pair : (line, station))
    private fun callDrawFullStationElement (
        stationIdxList: List<Pair<Int, Int>>
    ) {
        if (stationIdxList.isEmpty()) {
            return
        }

        var data = ""

        val datas : MutableList<String> = mutableListOf()
        // Each (line, station) pair becomes "[line,station]", so [(1,4),(2,9)] is sent as
        // "[1,4],[2,9]".
        for ((lineIdx, stationIdx) in stationIdxList) {
            datas.add("[$lineIdx,$stationIdx]")
        }

        data += datas.joinToString (separator = ",")

        println("param2 : ($data)")

        callJavaScriptMethod("drawStationElement", data)
    }

    /**
     * Draws every line segment of the path, then fits the map around it. SVGManager.departureIndex
     * and destinationIndex must both be set, or the !! throws. The bounding box starts from those
     * two stations' ellipse centres and grows with each station on the path.
     */
    private fun startJavascriptRouteDrawer(publicPath: PublicPath) {

        val departureStationIdx = SVGManager.departureIndex!!
        val destinationStationIdx = SVGManager.destinationIndex!!

        var departureStationX = MetroDataStorage.metroLineStation.getEllipseX(departureStationIdx)
        var departureStationY = MetroDataStorage.metroLineStation.getEllipseY(departureStationIdx)

        var destinationStationX = MetroDataStorage.metroLineStation.getEllipseX(destinationStationIdx)
        var destinationStationY = MetroDataStorage.metroLineStation.getEllipseY(destinationStationIdx)

        var maxX = if (departureStationX >= destinationStationX) departureStationX else destinationStationX
        var minX = if (departureStationX >= destinationStationX) destinationStationX else departureStationX
        var maxY = if (departureStationY >= destinationStationY) departureStationY else destinationStationY
        var minY = if (departureStationY >= destinationStationY) destinationStationY else departureStationY

        // Runs transferList.size + 1 times, once per segment, so lineIdList, routeIdList,
        // routeSeqStart and routeSeqEnd each need that many entries.
        for (transferIdx in 0.. publicPath.transferList.size) {
            // get global path information : line, route, start sequence, end sequence
            val lineIdx = publicPath.lineIdList[transferIdx]
            val routeIdx = publicPath.routeIdList[transferIdx]
            val routeStartIdx = publicPath.routeSeqStart[transferIdx]
            val routeEndIdx = publicPath.routeSeqEnd[transferIdx]
            // construction information of line
            val stationIdxList = ArrayList<Int>()
            var stationIndirectFlag = false
            var indirectStationIdx = -1
            // Holds (line, station) pairs for station elements; a station that is not on this
            // segment's line is paired with the line found for it by station alone.
            val indirectIdList: MutableList<Pair<Int, Int>> = mutableListOf()

            // start index
            val startIdx = if (transferIdx == 0) 0 else publicPath.transferList[transferIdx-1]
            // end index
            val endIdx = if (transferIdx == publicPath.transferList.size) {
                publicPath.stationIdList.size
            } else {
                publicPath.transferList[transferIdx]
            } - 1

            // collects station list, line, X-Y information
            if (startIdx <= endIdx) {
                // transferList holds the positions in stationIdList where a new line starts, so
                // each segment runs from the previous transfer to one before the next. Example:
                // transferList [3] with six stations gives segments 0..2 and 3..5.
                for (stationSeq in startIdx..endIdx) {
                    val stationIdx = publicPath.stationIdList[stationSeq]
                    // is the station on this line
                    var currentLineStationIdx =
                        MetroDataStorage.metroLineStation.searchLineStationIdx(lineIdx, stationIdx)
                    // A negative result means the station is not on lineIdx; the first such
                    // station is kept as indirectStationIdx, and its line is then looked up by
                    // station alone.
                    if (currentLineStationIdx >= 0) {
                        indirectIdList.add(Pair(lineIdx, stationIdx))
                    } else {
                        if (!stationIndirectFlag) {
                            indirectStationIdx = stationIdx
                            stationIndirectFlag = true
                        }

                        currentLineStationIdx = MetroDataStorage.metroLineStation.searchLineStationIdxByStationIdx(stationIdx)
                        indirectIdList.add(
                            Pair(
                                MetroDataStorage.metroLineStation.getLineIdx(currentLineStationIdx),
                                stationIdx
                            )
                        )
                    }
                    // collects x-y for fitting the bounds
                    val stationX = MetroDataStorage.metroLineStation.getEllipseX(currentLineStationIdx)
                    val stationY = MetroDataStorage.metroLineStation.getEllipseY(currentLineStationIdx)

                    // Zero or negative coordinates never lower the minimum, so they cannot pull
                    // the box toward the origin; the maximum checks have no such guard.
                    minX = if (minX <= stationX || stationX <= 0) minX else stationX
                    maxX = if (maxX >= stationX) maxX else stationX
                    minY = if (minY <= stationY || stationY <= 0) minY else stationY
                    maxY = if (maxY >= stationY) maxY else stationY

                    stationIdxList.add(stationIdx)
                }
            }
            // end collecting

            // route stations are drawn only if the line type is not 1
            var isStartDrawing = MetroDataStorage.metroLine.getLineType(lineIdx) != 1

            // stations passed to the route drawer
            val realStationList = ArrayList(stationIdxList)
            // stations of the route in sequence
            val sequencedStationInfomations = MetroDataStorage.metroRouteStation.getStationIdxArray(routeIdx)
            // route list for generating route
            val routeList = ArrayList<Int>()

            // endFlag stays true until the walk meets indirectStationIdx. last holds the sequence
            // position of the final route station that is also on the path, and it stays
            // routeStartIdx when drawing is skipped.
            var endFlag = true
            var last = routeStartIdx
            if (isStartDrawing) {
                if (routeStartIdx <= routeEndIdx) {
                    // Walks the route's stored station order between the two sequence positions.
                    // Stations before the indirect one go into routeList; from the indirect
                    // station on, each is removed from realStationList instead, so the drawer only
                    // gets stations reached on this line.
                    for (stationSequence in routeStartIdx..routeEndIdx) {
                        // already sequenced station list
                        val curStationIdx = sequencedStationInfomations[stationSequence].toInt()
                        if (endFlag) {
                            // stop at the first station not found on this line
                            if (stationIndirectFlag) {
                                if (indirectStationIdx == curStationIdx) {
                                    endFlag = false
                                }
                            }
                            // normal case
                            if (endFlag) {
                                if (publicPath.stationIdList.contains(curStationIdx)) {
                                    last = stationSequence
                                }
                                routeList.add(curStationIdx)
                            }
                        }
                        if (!endFlag) {
                            realStationList.remove(curStationIdx)
                        }
                    }
                }
                // Called even when routeList is empty, in which case callDrawRouteMethod returns
                // without drawing.
                callDrawRouteMethod(
                    lineIdx,
                    routeIdx,
                    routeList,
                    publicPath.indirectDepStation,
                    publicPath.indirectDestStation,
                    realStationList
                )
            }
            // end drawing

            val stIdx = sequencedStationInfomations[last].toInt()

            val roadPathList = ArrayList<MetroRoadPath.PathData>()
            // Road paths are gathered for every sequence position after last up to routeEndIdx;
            // the +1 offsets on both lookups are passed to the storage methods as they stand.
            var roadIdx = last + 1
            if (roadIdx <= routeEndIdx) {
                while (true) {
                    val metroRoadIdx = MetroDataStorage.metroRoad.getRoadIdx(routeIdx, roadIdx + 1)
                    roadPathList.addAll(
                        MetroDataStorage.metroRoadPath.getRoadPath(metroRoadIdx + 1)
                    )
                    if (roadIdx == routeEndIdx) break
                    ++roadIdx
                }
            }

            // Draws the gathered road paths in the line's color; nothing is drawn when none were
            // gathered, for example when last already equals routeEndIdx.
            callDrawRouteContinuous (stationIdxList, MetroDataStorage.metroLine.getLineColor(lineIdx), stIdx, roadPathList)

            // station elements of the stations collected for this segment
            val locStIndirectList = ArrayList<Pair<Int, Int>>()
            // Keeps the pairs whose station is among this segment's stations.
            for (indPair in indirectIdList) {
                if (stationIdxList.contains(indPair.second)) {
                    locStIndirectList.add(indPair)
                }
            }

            callDrawFullStationElement(locStIndirectList)
        }

        // A margin of 100 map units on each side keeps the end stations away from the edges; the
        // move is animated with a duration of 300.
        mwvMetro!!.fitBounds(
            minX - 100.0,
            minY - 100.0,
            maxX + 100.0,
            maxY + 100.0,
            300
        )
    }

    /**
     * Subscribes to TimePickerEvent with an empty body, so receiving one changes nothing.
     */
    @Subscribe
    fun onTimePickerEvent (event: TimePickerEvent) {
    }
}
