/*
 * Builds a station's timetable screen: one pager page and one tab per metro line that serves the
 * chosen station. createPages reads the station's schedule from MetroDataStorage on a background
 * coroutine. makeDataFromStructure groups the departure times by line and week type, and the lines
 * are ordered by their comp index. Each line becomes a SchedulePageItem behind a
 * SchedulePageAdapter. On the UI thread the ViewPager and SmartTabLayout are then bound, and
 * custom tabs are built by assignIdOnTab and restyled by changeTabSetting. stationId is set inside
 * makeDataFromStructure, so it has its value before the adapter is built and before any logging
 * reads it.
 */
package net.torbeza.tripai.fragment

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ogaclejapan.smarttablayout.SmartTabLayout
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import net.torbeza.tripai.R
import net.torbeza.tripai.activity.MetroActivity
import net.torbeza.tripai.adapter.SchedulePageAdapter
import net.torbeza.tripai.adapter.SchedulePageItem
import net.torbeza.tripai.adapter.SchedulePageItems
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.struct.DATA_OSAKA
import net.torbeza.tripai.struct.DATA_TOKYO
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.TrainInfo
import net.torbeza.tripai.utility.ActionLogger
import net.torbeza.tripai.utility.toPx

/**
 * Fragment whose layout holds a SmartTabLayout (R.id.tab) and a ViewPager (R.id.viewPager), filled
 * later by createPages.
 */
class ScheduleFragment : BaseFragment()  {
    lateinit var adapter: SchedulePageAdapter
    /**
     * Set in onCreate so the launch block, where `this` is the coroutine scope, can hand the
     * fragment to the adapter.
     */
    lateinit var scheduleFragment : ScheduleFragment
    /**
     * Station index resolved from the node index by makeDataFromStructure; it stays 0 until
     * createPages runs, and is then passed to the adapter and to each ActionLogger call.
     */
    var stationId = 0

    private var prevPosition = -1
    /**
     * Shared between the page-change listener and its delayed runnable to throttle logging.
     */
    internal var hasActiveRunnable = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scheduleFragment = this
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    /**
     * nodeIndex is an index into metroLineStation, not a station index; makeDataFromStructure
     * converts it.
     */
    fun createPages(nodeIndex: Int) {
        prevPosition = 0
        // Taken while the fragment is attached, because the work below may outlive it.
        val context = requireContext()
        val inflater = layoutInflater
        GlobalScope.launch {
            //          데이터 전처리
            val pageItems = SchedulePageItems(context.applicationContext)

            val structuredTrainScheduleData = makeDataFromStructure(nodeIndex, context.resources)
            val lineDataList = ArrayList<Int>()

            // Copies the SparseArray keys, which are line indices, so they can be reordered.
            val lineIdxArray = IntArray(structuredTrainScheduleData.size())

           for(i in lineIdxArray.indices){
                lineIdxArray[i] = structuredTrainScheduleData.keyAt(i)
            }

            // Line idx,lineCompIdx
            val colorSortedLineIdxList = lineIdxArray.sortedBy {
                MetroDataStorage.metroLine.getCompIdx(it) * 1000 +
                        it
            }

            // lineDataList and the pages are filled in the same order, so tab position i, page i
            // and lineDataList[i] all refer to the same line; assignIdOnTab relies on this.
            colorSortedLineIdxList.forEach {
                lineDataList.add(it)
                val depTimeData = structuredTrainScheduleData.get(it)
                // The page title is the line index as text; later code parses it back with toInt.
                pageItems.addPage(
                        SchedulePageItem.create(
                                it.toString(), R.layout.viewpage_schedule,
                                depTimeData
                        )
                )
            }


//        Create tab and pager

            adapter =
                    SchedulePageAdapter(
                            pageItems,
                            context.applicationContext,
                            inflater, scheduleFragment, stationId
                    )

            //        Create Tab view next the data loads
            (context as MetroActivity).runOnUiThread (object : Runnable {
                override fun run() {
                    // The fragment's view is gone once it is destroyed.
                    if (view == null) return

                    // The custom tab provider has to be installed before setViewPager below,
                    // because SmartTabLayout builds its tab views when the pager is set.
                    assignIdOnTab(view!!.findViewById<SmartTabLayout>(R.id.tab), lineDataList)

                    // Child 0 of SmartTabLayout is the strip that holds the tab views;
                    // changeTabSetting walks its children.
                    val tabStrip = view?.findViewById<SmartTabLayout>(R.id.tab)?.getChildAt(0) as LinearLayout
                    view?.findViewById<ViewPager>(R.id.viewPager)?.adapter = adapter

                    view?.findViewById<SmartTabLayout>(R.id.tab)?.apply {
                        setViewPager(view?.findViewById<ViewPager>(R.id.viewPager))
                        // Converts 44 dp to pixels. At 480 dpi the scale is 480/160 = 3, which
                        // gives 132 px.
                        val lineHeight = (44 * (context.resources.displayMetrics.densityDpi/160f)).toInt()

                        layoutParams = ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, lineHeight)
                        setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageSelected(position: Int) {
                                println("SEL : ${position}")


                                // While a logging runnable is pending (50 ms), any further page
                                // selection is not logged. The radio-button and tab restyling
                                // below still run for every selection.
                                if(!hasActiveRunnable.get()){
                                    hasActiveRunnable.set(true)
                                    handler.postDelayed(Runnable {
                                        // position is captured from the selection that scheduled
                                        // the runnable, but currentWeekTypeData is read 50 ms
                                        // later. The trailing 1 tells these entries apart from the
                                        // initial one, which passes 0.
                                        ActionLogger.action(240,stationId,adapter.currentWeekTypeData,adapter.getPagerItem(position).title.toString().toInt(),1)
                                        hasActiveRunnable.set(false)
                                    },50)
                                }
                                // Passes currentWeekTypeSchedule minus one, so a value of 1
                                // selects radio index 0. The newly shown page then reflects the
                                // week type the adapter currently holds.
                                adapter.getPagerItem(position).weekTypeScrollView?.changeRadioButtonState(adapter.currentWeekTypeSchedule-1)

                                // Restyling runs on every selection, so exactly one tab is
                                // highlighted at a time.
                                changeTabSetting(view?.findViewById<SmartTabLayout>(R.id.tab), tabStrip, position)
                             }

                            override fun onPageScrolled(
                                position: Int,
                                positionOffset: Float,
                                positionOffsetPixels: Int
                            ) {

                            }

                            override fun onPageScrollStateChanged(state: Int) {

                            }
                        })
                    }

                    val currentWeekTypeData = adapter.currentWeekTypeData
                    // Page titles are line indices stored as strings, so they parse back to Int. A
                    // station without a timetable has no page and logs no first line.
                    val firstLineIdx = if (lineDataList.isEmpty()) -1 else adapter.getPagerItem(0).title.toString().toInt()
                    // Highlights the first tab at startup, because no page-selected event fires
                    // for the initial page.
                    changeTabSetting(view?.findViewById<SmartTabLayout>(R.id.tab), tabStrip, 0, true)
                    if (firstLineIdx >= 0) ActionLogger.action(240,stationId,currentWeekTypeData,firstLineIdx,0)

                    // Hides the loading overlays only after the tabs and pager are bound.
                    SVGManager.metroActivity?.progressBar?.visibility = View.GONE
                    SVGManager.metroActivity?.blind?.visibility = View.GONE
                }
            })

        }
    }



    /**
     * Each tab root and its TextView get the line index as their view id, which is how
     * changeTabSetting recovers the line for every tab. For Osaka and Tokyo maps an icon is added
     * first, so the TextView is child 1 there and child 0 otherwise.
     */
    internal fun assignIdOnTab(smartTabLayout: SmartTabLayout, lineDataList : ArrayList<Int>) {
        smartTabLayout.setCustomTabView(object : SmartTabLayout.TabProvider {
            override fun createTabView(container: ViewGroup?, position: Int, adapter: PagerAdapter?): LinearLayout {

                val root = LinearLayout(context)
                val tabLineIdx = lineDataList[position]

                if(MetroDataStorage.mapType==DATA_OSAKA || MetroDataStorage.mapType==DATA_TOKYO) {
                    val imageView = ImageView(context)
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    val margin_params = LinearLayout.LayoutParams(24.toPx(), 24.toPx())
                    margin_params.setMargins(0, 0, 2.toPx(), 0)
                    imageView.layoutParams = margin_params
                    (imageView.layoutParams as LinearLayout.LayoutParams)
                            .setMargins(0, 0, 5.toPx(), 0)
                    // The drawable is looked up by name, "ic_" followed by the line's icon index,
                    // and is tinted with the line color below.
                    imageView.setImageResource(
                            context!!.resources.getIdentifier(
                                    ("ic_".plus(MetroDataStorage.metroLine.getLineIconIdx(tabLineIdx))),
                                    "drawable",
                                    context!!.packageName
                            )
                    )

                    imageView.setColorFilter(MetroDataStorage.metroLine.getLineColor(tabLineIdx))
                    root.addView(imageView)
                }


                val textView = TextView(context)
                textView.id = tabLineIdx
                root.addView(textView)

                root.gravity = Gravity.CENTER_VERTICAL
                root.id = tabLineIdx

                root.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                root.setPadding(15.toPx(), 0, 15.toPx(), 0)
                return root
            }
        })
    }

    /**
     * Walks every tab in the strip. The selected tab gets the line color at alpha 25 of 255 as its
     * background and the line color on the indicator; every other tab gets opaque white. For a
     * line color of 0xFF3366CC, the selected background is argb(25, 0x33, 0x66, 0xCC). Every tab's
     * text is set to 14 dp in its own line color.
     */
    internal fun changeTabSetting(stl: SmartTabLayout?, layout: LinearLayout, position: Int, isDefault:Boolean = false){
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i) as LinearLayout
            val lineColor: Int = getLineColor(view.id)
            if (i == position) {
                view.setBackgroundColor(
                    Color.argb(25, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor))
                )
                stl?.setSelectedIndicatorColors(lineColor)
            } else {
                 view.setBackgroundColor(Color.argb(255, 255, 255, 255))
            }
            val textView =
                view.getChildAt(if(MetroDataStorage.mapType==DATA_OSAKA||MetroDataStorage.mapType==DATA_TOKYO) 1 else 0) as TextView
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            textView.setTextColor(lineColor)
            textView.text = getLineName(view.id)
        }
    }

    private fun getLineName(lineIdx: Int): String? {
        return MetroDataStorage.metroLineStringArray[lineIdx]
    }

    private fun getLineColor(lineIdx: Int): Int {
        return MetroDataStorage.metroLine.getLineColor(lineIdx)
    }
    // line idx -> week type -> (departure time, train info, train type name), sorted by departure time
    internal fun makeDataFromStructure(nodeIdx: Int, resources: Resources): SparseArray<SparseArray<ArrayList<Triple<Int, TrainInfo, String>>>> {
        // Also sets stationId as a side effect; createPages calls this on the background coroutine
        // before it builds the adapter.
        val targetStationIdx = MetroDataStorage.metroLineStation.getStationIdx(nodeIdx)
        stationId = targetStationIdx
        val trainTimeList = SparseArray<ArrayList<Int>>()

        // A negative schedule index means the station has no timetable and yields an empty result.
        // Otherwise the entries in the range from that index up to scheduleLimit belong to the
        // station.
        if (MetroDataStorage.metroStation.getStationScheduleIdx(targetStationIdx) >= 0) {
            val scheduleLimit = MetroDataStorage.metroStation.getStationScheduleLimit(targetStationIdx)
            var currScheduleIdx = MetroDataStorage.metroStation.getStationScheduleIdx(targetStationIdx)

            // Groups the departure times by train. For example, the entries (train 7, 600), (train
            // 7, 660) and (train 9, 610) give {7: [600, 660], 9: [610]}.
            while (currScheduleIdx < scheduleLimit) {
                val trainIdx = MetroDataStorage.metroStationSchedule.getTrainIdx(currScheduleIdx)

                val depTimeList = trainTimeList.get(
                    MetroDataStorage.metroStationSchedule.getTrainIdx(currScheduleIdx), null
                )
                if (depTimeList == null) {
                    val targetTimeScheduleData = ArrayList<Int>()
                    targetTimeScheduleData.add(MetroDataStorage.metroStationSchedule.getDepTime(currScheduleIdx))
                    trainTimeList.put(
                        trainIdx,
                        targetTimeScheduleData
                    )
                } else {
                    depTimeList.add(MetroDataStorage.metroStationSchedule.getDepTime(currScheduleIdx))
                }
                currScheduleIdx++
            }
        } else {
            return SparseArray()
        }

        val scheduleByLine =
            SparseArray<SparseArray<ArrayList<Triple<Int, TrainInfo, String>>>>()

        for (i in 0 until trainTimeList.size()) {
            val trainIdx = trainTimeList.keyAt(i)
            // Trains whose route index is 0 are skipped entirely. For the rest, train type 1 gets
            // an empty label and any other type gets its name from metroTrainTypeStringArray.
            if (MetroDataStorage.metroTrain.getRouteIdx(trainIdx) == 0) continue

            // 해당 타입의 열차 종류를 넣어놓은 메트릭스
            val trainType =
                if(MetroDataStorage.metroTrain.getTrainType(trainIdx)==1) ""
                else MetroDataStorage.metroTrainTypeStringArray[MetroDataStorage.metroTrain.getTrainType(trainIdx)]
            val weekType = MetroDataStorage.metroTrain.getWeekType(trainIdx)
            val lineIdx = MetroDataStorage.metroTrain.getLineIdx(trainIdx)

//            trainTimeList ArrayData Data of dep time
            trainTimeList.valueAt(i).forEach {
                // Entries whose departure time equals 6039 are left out.
                if (it != 6039) {
                    // Gets or creates the per-line map, then below gets or creates the
                    // per-week-type list; new containers only become reachable through the puts at
                    // the end.
                    var targetStationScheduleData: SparseArray<ArrayList<Triple<Int, TrainInfo, String>>>? =
                        scheduleByLine.get(lineIdx)
                    if (targetStationScheduleData == null) {
                        targetStationScheduleData =
                            SparseArray<ArrayList<Triple<Int, TrainInfo, String>>>()
                    }
                    var targetDepartureTimeData = targetStationScheduleData.get(weekType)
                    if (targetDepartureTimeData == null) {
                        targetDepartureTimeData = ArrayList<Triple<Int, TrainInfo, String>>()
                    }

                    val dstStationIdx: Int =
                        MetroDataStorage.metroTrain.getDstStationIdx(trainIdx)
                    val directionType = MetroDataStorage.metroTrain.getDirectionType(trainIdx)

                    // With destination index 0, one of two fixed strings is chosen by whether
                    // directionType is 1. Otherwise the destination station's name is formatted
                    // into R.string.m0541.
                    val dstString: String =
                        (if (dstStationIdx == 0) resources.getString((if (directionType == 1) R.string.m0573 else R.string.m0574)) else resources.getString(
                            R.string.m0541,
                            MetroDataStorage.metroStationStringArray[dstStationIdx]
                        ))
                    val trainInfo = TrainInfo(trainIdx, directionType, dstString)

                    targetDepartureTimeData.add(Triple(it, trainInfo, trainType))

                    // Putting the same objects back on each iteration changes nothing once they
                    // are stored; it matters only the first time.
                    targetStationScheduleData.put(weekType, targetDepartureTimeData)
                    scheduleByLine.put(lineIdx, targetStationScheduleData)
                }
            }
        }

        // Lists are filled train by train, so their times are out of order until sorted here.
        depTimeSort(scheduleByLine)
        return scheduleByLine
    }

    /**
     * Sorts every week-type list in place by departure time. sortBy is stable, so equal times keep
     * insertion order, which is ascending train index from the SparseArray.
     */
    private fun depTimeSort(scheduleByLine: SparseArray<SparseArray<ArrayList<Triple<Int, TrainInfo, String>>>>) {
        for (i in 0 until scheduleByLine.size()) {
            //          Line Idx
            val scheduleByWeekType = scheduleByLine.get(scheduleByLine.keyAt(i))
            for (j in 0 until scheduleByWeekType.size()) {
//   위크타입 idx
                val targetData = scheduleByWeekType.get(scheduleByWeekType.keyAt(j))!!
                if (targetData.size > 1) {
                    targetData.sortBy {
                        it.first
                    }
                }
            }
        }
    }
}
