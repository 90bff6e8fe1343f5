/*
 * Builds a station timetable pager with one page per line, where each page title holds a numeric
 * line id, and fills each page's list with one row per hour of departures, split into left and
 * right directions. The constructor works out each page's end labels from the stations that follow
 * this one on the matching routes, and page views go back to a pool in destroyItem so
 * instantiateItem can reuse them. instantiateItem wires a week-type selector and a
 * RecyclerViewAdapter to the page, and setRecyclerViewAdapterItemList then builds the rows for
 * currentWeekTypeData. It also reports which sides have data through onScheduleRecyclerChanged,
 * which hides the matching end labels. Scrolling to the next departure is stored as a pending
 * callback and runs only after the first entry view has been laid out and measured.
 */
package net.torbeza.tripai.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pools
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import net.torbeza.tripai.R
import net.torbeza.tripai.contact.ScheduleRecyclerContract
import net.torbeza.tripai.fragment.ScheduleFragment
import net.torbeza.tripai.struct.DATA_SHANGHAI
import net.torbeza.tripai.struct.DATA_TAIPEI
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.TrainInfo
import net.torbeza.tripai.widget.WeekTypeScrollView

/**
 * stationId is read only by the init block, so a later change to it does not rebuild the cached
 * end labels.
 */
class SchedulePageAdapter (private val pages: SchedulePageItems,
                           private val context: Context,
                           private val inflater: LayoutInflater,
                           private val fragment: ScheduleFragment,
                           var stationId: Int
) : PagerAdapter(), ScheduleRecyclerContract {

    var isHoliday = MetroDataStorage.metroHoliday.isTodayHoliday()
    /**
     * Index into a page's data. setRecyclerViewAdapterItemList reads this one, not
     * currentWeekTypeSchedule.
     */
    var currentWeekTypeData = MetroDataStorage.getWeekTypeOfCurrentDay(isHoliday)
    // mapType 8 에서는 공휴일에 스케줄 요일 타입 3을 보여준다.
    var currentWeekTypeSchedule = if (MetroDataStorage.mapType == DATA_SHANGHAI && isHoliday){ 3 } else currentWeekTypeData

    /**
     * Holds at most pages.size views, and at least one, as a pool can't be empty (a station without
     * a timetable has no pages). A view released beyond that is dropped by the pool.
     */
    private val mMyViewPool: Pools.SimplePool<View> = Pools.SynchronizedPool<View>(maxOf(pages.size, 1))

    /**
     * Per-page end-label text, built once in init and read by instantiateItem.
     */
    private data class SchedulePagerData (
        val position: Int,
        val leftStationName: String, // 좌측(열차 진행방향 기준) 종점명, 상행하행 모두 해당
        val rightStationName: String
    )
    /**
     * Filled for every position from 0 to pages.size - 1 by init, so the lookup in instantiateItem
     * always finds an entry.
     */
    private val pagerDataCache = SparseArray<SchedulePagerData>(pages.size)

    init {
        // 각 페이지(노선)마다 현재 역의 다음 역 이름을 방향별로 모아 양쪽 종점 표시용으로 저장한다.
        for (position in 0 until pages.size) {
            // The title must parse as an Int, or construction throws NumberFormatException.
            val lineId = getPagerItem(position).title.toString().toInt()
            // The two arrays run in parallel: at the same index, one holds a route through this
            // station and the other holds the station's position on that route.
            val routeIdxArray = MetroDataStorage.metroStationRoute.getRouteIdxArray(stationId)
            val routeStationIdxArray = MetroDataStorage.metroStationRoute.getRouteStationIdxArray(stationId)

            val indexList = ArrayList<Int>()
            for (index in routeIdxArray.indices) {
                val routeIdx = routeIdxArray[index]
                // A line id of 10000 or more matches no route, so that page gets empty end labels.
                if (lineId < 10000 && MetroDataStorage.metroRoute.getLineIdx(routeIdx) == lineId) {
                    indexList.add(index)
                }
            }

            // The sets keep a name from being joined twice when several routes in one direction
            // share the same next station.
            val leftNameSet = HashSet<String>()
            val rightNameSet = HashSet<String>()
            var leftStationName = ""
            var rightStationName = ""

            for (index in indexList) {
                val stationIdxArray = MetroDataStorage.metroRouteStation.getStationIdxArray(routeIdxArray[index])
                var stationPos = routeStationIdxArray[index].toInt()
                val directionType = MetroDataStorage.metroRoute.getDirectionType(routeIdxArray[index])

                // The station is the last one on this route, so the route has no next station and
                // adds no name.
                if (stationPos == stationIdxArray.size - 1) {
                    continue
                }
                stationPos++
                val nextStationName = MetroDataStorage.metroStationStringArray[stationIdxArray[stationPos].toInt()]

                // A direction type of 1 goes to the left label and any other value goes to the
                // right label. The train list uses the same split.
                if (directionType == 1) {
                    if (!leftNameSet.contains(nextStationName)) {
                        leftNameSet.add(nextStationName)
                        // Names are joined in route order. For example, next stations A, A and B
                        // in direction 1 give "A, B".
                        leftStationName = if (leftStationName != "") "$leftStationName, $nextStationName" else nextStationName
                    }
                } else {
                    if (!rightNameSet.contains(nextStationName)) {
                        rightNameSet.add(nextStationName)
                        rightStationName = if (rightStationName != "") "$rightStationName, $nextStationName" else nextStationName
                    }
                }
            }

            pagerDataCache.put(position, SchedulePagerData(position, leftStationName, rightStationName))
        }
    }

    data class RecyclerViewItem (
        var leftList: List<Pair<Triple<Int, String, String>, Boolean>>, // Int : depTime, String : endStation, String : type + number
        var rightList: List<Pair<Triple<Int, String, String>, Boolean>> // Boolean : isHighlighted
    )

    override fun getCount(): Int {
        return pages.size
    }

    /**
     * A pooled view is handed back as it is, and inflation happens only when the pool is empty.
     * The inflated view is not attached here; instantiateItem adds it to the container.
     */
    private fun getPagerItemView(layoutId: Int, container: ViewGroup): View {
        var result = mMyViewPool.acquire()
        if (result == null) {
            result = inflater.inflate(layoutId, container, false)
        }
        return result
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        println("WEEK TYPE CREATED!")
        println("lineId : ${getPagerItem(position).title}")

        val view = getPagerItemView(pages[position].layoutId, container)
        // Reading a field of pageData throws if the position was never cached. init caches every
        // position, so this holds.
        val pageData = pagerDataCache[position] // for cached data read.

        val weekTypeScrollView = view.findViewById<WeekTypeScrollView>(R.id.weekTypeScroll)
        val recyclerView = view.findViewById<RecyclerView>(R.id.scheduleRecyclerView)
        val noTrainContainer = view.findViewById<ConstraintLayout>(R.id.noTrain_container)

        getPagerItem(position).weekTypeScrollView = weekTypeScrollView

        // A view taken from the pool still holds the week-type entries of its previous page, so
        // they are cleared before new ones are added.
        weekTypeScrollView.cleanAll()

        val leftEndTextView =  view.findViewById<TextView>(R.id.leftEndTextView)
        leftEndTextView.text = pageData.leftStationName
        val rightEndTextView = view.findViewById<TextView>(R.id.rightEndTextView)
        rightEndTextView.text = pageData.rightStationName

        // Taipei data gets week types 1 to 4 and every other map gets 1 to 3, because the loop
        // below stops before this count.
        val numberOfWeekTypes = when (MetroDataStorage.mapType) {
            DATA_TAIPEI -> 5
            else -> 4
        }

        for (i in 1 until numberOfWeekTypes) { // 데이터가 없어도 자리는 잡아주자!
            val viewCheckbox = inflater.inflate(R.layout.viewpage_checkbox_schedule, weekTypeScrollView, false)

            weekTypeScrollView.addWeekType(viewCheckbox, i)
        }


        // The selector keeps this adapter, its page position and, a few lines later, the page's
        // RecyclerViewAdapter.
        weekTypeScrollView.pageAdapter = this
        weekTypeScrollView.position = position
        weekTypeScrollView.setFirstWeekTypeChecked()

        // A new RecyclerViewAdapter is made on every instantiation, so a reused view never keeps
        // an old page's rows or pending scroll.
        val recyclerViewAdapter = RecyclerViewAdapter(position, view, noTrainContainer, this)

        recyclerView?.layoutManager = LinearLayoutManager(context)

        weekTypeScrollView.adapter = recyclerViewAdapter

        if (recyclerView != null) {
            recyclerView.adapter = recyclerViewAdapter
        }

        val timeCheckStart = System.currentTimeMillis()
        // The list is built before the view is attached to the container. Its scroll is still
        // deferred until an entry view has been measured.
        recyclerViewAdapter.setRecyclerViewAdapterItemList()
        val timeCheckEnd = System.currentTimeMillis()
        container.addView(view)

        println("weekTypeTime : ${timeCheckEnd - timeCheckStart}")

        // The view itself is the page key that isViewFromObject compares against.
        return view
    }

    override fun onScheduleRecyclerChanged(pageView: View, type: Int) {
        // 0 : 데이터 둘다 정상, 1 : 왼쪽데이터 없음, 2 : 오른쪽 데이터 없음, 3 : 둘다 없음 (해당 요일 기차 없음)
        val leftEndTextView = pageView.findViewById<TextView>(R.id.leftEndTextView)
        val rightEndTextView = pageView.findViewById<TextView>(R.id.rightEndTextView)

        // INVISIBLE hides a label but keeps its space, so the other label does not move. A type
        // other than 0 to 3 leaves both labels as they are.
        when (type) {
            0 -> {
                leftEndTextView.visibility = View.VISIBLE
                rightEndTextView.visibility = View.VISIBLE
            }

            1 -> {
                leftEndTextView.visibility = View.INVISIBLE
                rightEndTextView.visibility = View.VISIBLE
            }
            2 -> {
                leftEndTextView.visibility = View.VISIBLE
                rightEndTextView.visibility = View.INVISIBLE
            }
            3 -> {
                leftEndTextView.visibility = View.INVISIBLE
                rightEndTextView.visibility = View.INVISIBLE
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        if (`object` is View){
            println("WE destroyItem")
            // If the pool already holds pages.size views, this view is dropped instead of kept. It
            // is then detached from the pager.
            mMyViewPool.release(`object`)
            container.removeView(`object`)
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` == view
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return getPagerItem(position).title
    }

    /**
     * The width comes from each item, so pages can be narrower than the pager.
     */
    override fun getPageWidth(position: Int): Float {
        return getPagerItem(position).width
    }

    fun getPagerItem(position: Int): SchedulePageItem {
        return pages[position]
    }

    /**
     * Built once per page instance. It holds that page's hour rows, the flat per-direction
     * departure lists, and the state that delays scrolling until an entry height is known.
     */
    inner class RecyclerViewAdapter (private val currentPage: Int,
                                     private val pageView: View,
                                     private var noTrainContainer: ConstraintLayout,
                                     private var contract: ScheduleRecyclerContract
    ) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * One RecyclerViewItem per hour that has departures, in ascending hour order.
         */
        var itemList = ArrayList<RecyclerViewItem> () // for draw recycler
        /**
         * Every departure of the day for one direction, in hour order. Repeated times are kept
         * here. These lists decide the no-data status and the scroll target.
         */
        private val allRightDepList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> () // depTime, endStation, type+num, isHighlight
        private val allLeftDepList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()

        internal var recyclerView : RecyclerView = pageView.findViewById<RecyclerView> (R.id.scheduleRecyclerView)

        /**
         * Only the latest pending scroll is kept here; it runs once the item height is measured.
         */
        private var itemHeightSetListener : ((Int) -> Unit)? = null
        /**
         * Set once a layout listener has been attached, so only the first entry view ever added is
         * measured.
         */
        private var heightInited = false

        /**
         * Height in pixels of one inner entry view. It stays 0 until the first entry view has been
         * laid out.
         */
        var itemHeightPixel =  0
            get() = field

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val leftListContainer : LinearLayout = itemView.findViewById<LinearLayout>(R.id.schedule_left_container)
            val rightListContainer : LinearLayout = itemView.findViewById<LinearLayout>(R.id.schedule_right_container)

            /**
             * Rebuilds the row's inner entry views from scratch, because a holder can be rebound
             * to a different hour.
             */
            fun bind(item: RecyclerViewItem, position: Int) {
                // Identity, not equality, marks the first row: only the top row hides its divider.
                // This runs only when itemList is non-empty, since RecyclerView binds only when
                // getItemCount is above 0.
                if (item === itemList.first()) {
                    itemView.findViewById<View>(R.id.driver1).visibility = View.GONE
                    println("driver1 was gone")
                } else {
                    itemView.findViewById<View>(R.id.driver1).visibility = View.VISIBLE
                }

                leftListContainer.removeAllViews()
                rightListContainer.removeAllViews()

                val leftDepList = item.leftList
                val leftDepHashSet = HashSet<Int>()
                val distinctLeftDepList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()

                // Keeps the first entry for each departure time. The highlighted entry is the
                // first one at its time, so it survives this step.
                for (i in leftDepList) {
                    if (leftDepHashSet.add(i.first.first)) { // 같은 출발시간이면 제외
                        distinctLeftDepList.add(i)
                    }
                }

                setDepTimeFromLeftList(distinctLeftDepList)

                val rightDepList = item.rightList
                val rightDepHashSet = HashSet<Int>()
                val distinctRightDepList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()

                for (i in rightDepList) {
                    if (rightDepHashSet.add(i.first.first)) { // 같은 출발시간이면 제외
                        distinctRightDepList.add(i)
                    }
                }

                setDepTimeFromRightList(distinctRightDepList)
            }


            private fun setDepTimeFromLeftList (depList :List<Pair<Triple<Int, String, String>, Boolean>>) {// depTime, endStation, (type+num)
                for (i in depList) {
                    if (i.second) {
                        addLeft(i.first, R.layout.item_schedule_inner_highlighted_left)
                    } else {
                        addLeft(i.first, R.layout.item_schedule_inner_general)
                    }
                }
            }

            private fun setDepTimeFromRightList (depList :List<Pair<Triple<Int, String, String>, Boolean>>) {// depTime, endStation, (type+num)
                for (i in depList) {

                    if (i.second) {
                        addRight(i.first, R.layout.item_schedule_inner_highlighted_right)
                    } else {
                        addRight(i.first, R.layout.item_schedule_inner_general)
                    }
                }

            }

            /**
             * The view is inflated and filled here, but attaching it and requesting its height
             * happen in the runOnUiThread block. That block runs at once on the UI thread and is
             * posted otherwise. If the fragment has no activity, the entry is never added.
             */
            private fun addLeft(item : Triple<Int, String, String>, itemLayout : Int) {
                val itemView = inflater.inflate(itemLayout, leftListContainer, false)
                setTextInfo(itemView, item)

                fragment.activity?.runOnUiThread {
                    this@RecyclerViewAdapter.requestSetItemHeightPixel(itemView)
                    leftListContainer.addView(itemView)
                }
            }
            private fun addRight(item : Triple<Int, String, String>, itemLayout : Int) {
                val itemView = inflater.inflate(itemLayout, rightListContainer, false)
                setTextInfo(itemView, item)

                fragment.activity?.runOnUiThread {
                    this@RecyclerViewAdapter.requestSetItemHeightPixel(itemView)
                    rightListContainer.addView(itemView)
                }
            }

            /**
             * Marks the entry's time as HH:MM, shows the end station, and shows the
             * type-and-number text only when it is non-empty.
             */
            private fun setTextInfo (itemView : View, item : Triple<Int, String, String>) {
                val timeTextView = itemView.findViewById<TextView>(R.id.textView_time)
                val endStationTextView = itemView.findViewById<TextView>(R.id.textView_endStation)
                val typeTextView = itemView.findViewById<TextView>(R.id.textView_trainType)

                timeTextView.text = convertToTimeText(item.first)
                endStationTextView.text = item.second
                endStationTextView.isSelected = true // 마키가 제대로 작동하게 하기 위해.

                if (item.third.isEmpty()) {
                    typeTextView.visibility = View.GONE
                } else {
                    typeTextView.text = item.third
                    typeTextView.visibility = View.VISIBLE
                }
            }

        }

        /**
         * Each item_schedule row is one hour. Its two containers get one inner view per departure
         * in bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = inflater.inflate(
                R.layout.item_schedule,
                parent,
                false
            )

            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(itemList[position], position)
        }

        /**
         * Keys are hours, computed as minutes / 60; for example, 485 (08:05) gives key 8.
         * SparseArray keeps its keys sorted, so valueAt walks the hours in ascending order, and
         * within an hour the input order is kept.
         */
        private fun separateDepTimeAsHour(depTimeArr: ArrayList<Triple<Int, TrainInfo, String>>): SparseArray<ArrayList<Triple<Int, TrainInfo, String>>> { // find by hours

            val sparseArray = SparseArray< ArrayList<Triple<Int, TrainInfo, String>>>()
            depTimeArr.forEach { item ->
                val hourInList = (item.first / 60)

                if (sparseArray[hourInList] == null) {
                    sparseArray.put(hourInList, arrayListOf())
                }

                sparseArray[hourInList]?.add(item)
            }
            return sparseArray
        }

        /**
         * Builds the rows for currentWeekTypeData, stores a pending scroll to the next departure,
         * refreshes the list and reports the data status. It can be called again to rebuild,
         * because every list is cleared first.
         */
        fun setRecyclerViewAdapterItemList () {

            allLeftDepList.clear()
            allRightDepList.clear()

            clearRecyclerView()
            // A missing entry for this week type is treated as no departures, so the no-train view
            // is shown.
            val rawDepTimesFromStorage = getPagerItem(currentPage).data[currentWeekTypeData]
            val leftAndRightDepList =  separateDepTimeAsHour(rawDepTimesFromStorage ?: arrayListOf())

            if (leftAndRightDepList.size() == 0) {
                noTrainContainer.visibility = View.VISIBLE
            } else {
                noTrainContainer.visibility = View.GONE
            }

            for (i in 0 until leftAndRightDepList.size()) {
                val leftList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()
                val rightList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()

                // These flags are reset for each hour. In each hour row, the first departure on
                // each side at or after now is highlighted. At 08:30 with left times 08:20, 08:40,
                // 09:05 and 09:30, both 08:40 and 09:05 are flagged.
                var leftHasNext = false
                var rightHasNext = false

                leftAndRightDepList.valueAt(i).forEach {
                    // trainDirectType : 상행하행 구분 값, 1 이면 왼쪽 리스트
                    val trainDirectType = it.second.trainDirectType
                    val destStationName = it.second.trainDestStationName
                    val info = Triple(it.first, destStationName, it.third)

                    if (trainDirectType == 1) { // 왼쪽 리스트
                        if (it.first >= getCurrentTime() && !leftHasNext) {
                            leftList.add(Pair(info, true))
                            allLeftDepList.add(Pair(info, true))
                            leftHasNext = true
                        } else {
                            leftList.add(Pair(info, false))
                            allLeftDepList.add(Pair(info, false))
                        }
                    } else { // 오른쪽 리스트
                        if (it.first >= getCurrentTime() && !rightHasNext) {
                            rightList.add(Pair(info, true))
                            allRightDepList.add(Pair(info, true))
                            rightHasNext = true
                        } else {
                            rightList.add(Pair(info, false))
                            allRightDepList.add(Pair(info, false))
                        }
                    }

                }

                // The row copies keep only the first entry per departure time. allLeftDepList and
                // allRightDepList still hold the repeats, and getTimeNearScheduleItem skips them
                // when counting.
                val leftHashSet = HashSet<Int>()
                val newLeftList = ArrayList<Pair<Triple<Int, String, String>, Boolean>> ()
                for (j in leftList) { // 중복 값들 지우기 위한 작업
                    if (leftHashSet.add(j.first.first)) { // 같은 출발시간이면 제외
                        newLeftList.add(j)
                    }
                }

                val rightHashSet = HashSet<Int>()
                val newRightList = ArrayList<Pair<Triple<Int, String, String>, Boolean>>()
                for (j in rightList) { // 중복 값들 지우기 위한 작업
                    if (rightHashSet.add(j.first.first)) { // 같은 출발시간이면 제외
                        newRightList.add(j)
                    }
                }

                itemList.add(RecyclerViewItem(newLeftList, newRightList))
            }

            // This only stores the scroll as pending until an entry height is known. That height
            // first arrives after notifyDataSetChanged causes rows to bind and lay out.
            setScrollToNearTime()

            notifyDataSetChanged()

            // A side counts as empty only if it had no departures in any hour of the day. For
            // example, trains only in direction 1 give status 2, which hides the right label.
            val dataStatus = if (allLeftDepList.isEmpty() && allRightDepList.isEmpty()) {
                3
            } else if (allLeftDepList.isEmpty()) {
                1
            } else if (allRightDepList.isEmpty()) {
                2
            } else {
                0
            }

            contract.onScheduleRecyclerChanged(pageView, dataStatus)
        }

        private fun clearRecyclerView() {
            itemList.clear()
        }

        /**
         * Picks the highlighted departure and scrolls so it sits mid-screen. If no departure is at
         * or after now, no scroll is scheduled.
         */
        private fun setScrollToNearTime () {
            if (itemList.size == 0) return
            // Rows exist only for hours that have departures, so an hour's row is the row whose
            // first departure falls in it. For example, with rows for hours 5, 7 and 8, hour 7
            // scrolls to row 1.
            val rowOfHour = { hour: Int -> itemList.indexOfFirst { row ->
                (if (row.leftList.isNotEmpty()) row.leftList[0] else row.rightList[0]).first.first / 60 == hour
            } }

            // With both sides present, the side whose highlighted time is closer to now wins, and
            // a tie goes to left. Highlighted times are never before now, so at 500 with left 505
            // and right 503, the right side wins.
            if (allLeftDepList.isNotEmpty() && allRightDepList.isNotEmpty()) {
                val currentTime = getCurrentTime()

                val left = getTimeNearScheduleItem(allLeftDepList)
                val right = getTimeNearScheduleItem(allRightDepList)
                if (left != null && right != null) {
                    if (abs(left.third.first - currentTime) <= abs(right.third.first - currentTime)) {
                        setScrollToPositionOffset(rowOfHour(left.first), left.second)
                    } else {
                        setScrollToPositionOffset(rowOfHour(right.first), right.second)
                    }
                } else if (left != null) {
                    setScrollToPositionOffset(rowOfHour(left.first), left.second)
                } else if (right != null) {
                    setScrollToPositionOffset(rowOfHour(right.first), right.second)
                }
            } else if (allLeftDepList.isNotEmpty()) {
                val left = getTimeNearScheduleItem(allLeftDepList)
                if (left != null) {
                    setScrollToPositionOffset(rowOfHour(left.first), left.second)
                }
            } else if (allRightDepList.isNotEmpty()) {
                val right = getTimeNearScheduleItem(allRightDepList)
                if (right != null) {
                    setScrollToPositionOffset(rowOfHour(right.first), right.second)
                }
            }
        }

        /**
         * scrollToPositionWithOffset puts the hour row's top at the given offset. With a height of
         * 1000, an item height of 60 and minute index 3, the offset is 500 - 180 = 320, which
         * leaves the entry 180 pixels below the row top at the middle of the list.
         */
        private fun setScrollToPositionOffset (hourItemPosition: Int, minuteItemPosition: Int) {
            // The item height is known only after layout, so scrolling waits for it.
            requestGetItemHeightPixel {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(hourItemPosition, -1 * minuteItemPosition * itemHeightPixel + recyclerView.height / 2)
            }
        }

        /**
         * Returns (hour, index within that hour, entry) for the first highlighted entry, or null
         * if none is highlighted. The index counts the entries of allLeftDepList or allRightDepList
         * as the rows show them: a repeated departure time counts once.
         */
        private fun getTimeNearScheduleItem (depList: List<Pair<Triple<Int, String, String>, Boolean>>): Triple<Int, Int, Triple<Int, String, String>>? { // hour, pos, triple
            // prevDepTime starts at -1, so the first entry of a new hour never matches it.
            var prevHour = 0
            var prevPosInList = 0
            var prevDepTime = -1
            depList.forEach { // depTime, endStation, type + number
                val depTime = it.first.first
                val hour = depTime / 60

                // The index resets to 0 at each new hour and rises only when the time differs from
                // the previous one. For 08:05, 08:05, 08:20 and a highlighted 08:35, the result is
                // (8, 2, 08:35).
                if (prevHour != hour) {
                    prevHour = hour
                    prevPosInList = 0
                } else if (depTime != prevDepTime) {
                    prevPosInList += 1
                }
                prevDepTime = depTime

                // The first highlighted entry in list order is the earliest upcoming departure,
                // because the list is in hour order and times within an hour are taken in data
                // order.
                if (it.second) {
                    return Triple(prevHour, prevPosInList, Triple(it.first.first, it.first.second, it.first.third) )
                }

            }
            return null
        }

        /**
         * Measures only the first entry view passed in. The listener removes itself after the
         * first layout, stores the height and then runs any pending scroll.
         */
        fun requestSetItemHeightPixel (itemView: View) {
            if (heightInited == false) {
                itemView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                            itemHeightPixel = itemView.height
                            this@RecyclerViewAdapter.setItemViewHeightFinished()
                        }
                    }
                )
                // Set before the layout fires, so later entry views add no more listeners even
                // while the height is still 0.
                heightInited = true
            }
        }

        /**
         * A height of 0 means the height is not measured yet. The callback is then stored,
         * replacing any earlier one, instead of run.
         */
        private fun requestGetItemHeightPixel (listener : (Int) -> Unit) {
            if (itemHeightPixel == 0) {
                itemHeightSetListener = listener // save
                return
            } else {
                listener(itemHeightPixel)
            }

        }

        /**
         * Runs the pending callback at most once and then clears it.
         */
        fun setItemViewHeightFinished () {
            if (itemHeightSetListener != null) {
                itemHeightSetListener!!.invoke(itemHeightPixel)
                itemHeightSetListener = null
            }
        }


    }

    /**
     * Only the two fields change here. The rows change when setRecyclerViewAdapterItemList runs
     * next and reads currentWeekTypeData.
     */
    fun setWeekTypeSchedule (value : Int) {
        currentWeekTypeSchedule = value
        // On Shanghai data, the selector's type 3 reads the data stored under type 2. Any other
        // value reads its own index.
        currentWeekTypeData = if (MetroDataStorage.mapType == DATA_SHANGHAI && value == 3) 2 else value
    }

    /**
     * Minutes are turned into zero-padded HH:MM without wrapping the hour. 485 gives "08:05", and
     * 1450 gives "24:10".
     */
    fun convertToTimeText(time : Int) : String {
        val sb = StringBuffer()
        val hour = time / 60
        val minute = time % 60

        sb.append(if (hour < 10) "0$hour" else hour)
            .append(":")
            .append(if (minute < 10) "0$minute" else minute)
        return sb.toString()
    }

    fun getCurrentTime() : Int {
        val mNow = Date(System.currentTimeMillis())
        // "kk" counts hours from 1 to 24, so at 00:15 the text is "24:15".
        val mFormat = SimpleDateFormat("kk:mm")
        val now = mFormat.format(mNow)

        // Minutes since the start of the day, taken from the fixed "kk:mm" text. 08:20 gives 500,
        // and 00:15 gives 1455 because of the "kk" hour.
        return (now.substring(0, 2).toInt() * 60) + now.substring(3).toInt()
    }
}
