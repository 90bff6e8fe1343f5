/*
 * Shows a list of public-transport route options and, when one is tapped, shows a step-by-step
 * detail of that route in the same RecyclerView through the same adapter. Route lists arrive on
 * the Otto bus in onAdapterSetEvent, which turns each PublicPath into a summary row through
 * convertToSummaryData and places the rows under category headers. An empty list instead restores
 * the overview that was saved earlier. Each summary carries a prebuilt detail list and a click
 * listener that shows that list, updates the toolbar and posts RouteSelectEvent. The overview rows
 * in pathAdapterData and the single adapter are shared by both views, so summary rows are changed
 * in place when switching between them.
 */
package net.torbeza.tripai.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import butterknife.ButterKnife

import com.squareup.otto.Subscribe

import net.torbeza.tripai.R
import net.torbeza.tripai.activity.NewLogic
import net.torbeza.tripai.adapter.NewMetroPathAdapter
import net.torbeza.tripai.application.Application
import net.torbeza.tripai.event.AdapterSetEvent
import net.torbeza.tripai.event.RouteSelectEvent
import net.torbeza.tripai.event.SetToolbarEvent
import net.torbeza.tripai.event.TimePickerEvent
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.utility.checkLocale
import net.torbeza.tripai.view.NuuaToolbar

class DetailFragment: BaseFragment() {

    private lateinit var application: Application
    /**
     * Overview rows (category headers and summaries) are kept between events so that an empty
     * AdapterSetEvent can put them back after a detail list has replaced the adapter's data.
     */
    private var pathAdapterData = arrayListOf<NewMetroPathAdapter.PathData>()
    /**
     * One adapter serves both the overview and the detail list. It is created in onCreate with an
     * empty list so onCreateView can attach it before any event arrives.
     */
    private lateinit var adapter: NewMetroPathAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        application = requireContext().applicationContext as Application
        adapter = NewMetroPathAdapter(requireContext(), arrayListOf(), false)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_detail, container, false)
        ButterKnife.bind(this, rootView)

        val rvMetroPathList = rootView.findViewById<RecyclerView>(R.id.rvMetroPathList)
        rvMetroPathList.adapter = adapter

        return rootView
    }

    @Subscribe
    fun onAdapterSetEvent(event: AdapterSetEvent) {
        (requireContext()).checkLocale()

        // An empty list means a return to the overview. Every summary gets back the 10dp top
        // margin and the recommend badges that its listener removed when its detail was opened.
        if(event.dataList.isEmpty()) {
            for(i in pathAdapterData) {
                if(i is NewMetroPathAdapter.SummaryData) {
                    i.topMarginDp = 10
                    i.recommendTypeShow = true
                }
            }
            adapter.dataList = pathAdapterData
            requireView().findViewById<LinearLayout>(R.id.llDetail).setBackgroundColor(Color.parseColor("#f7f7f7"))
        } else {
            // A non-empty event replaces the rows rather than appending to them. The first path
            // goes under one header, and the remaining paths, if any, go under a second header.
            pathAdapterData = ArrayList()

            pathAdapterData.add(NewMetroPathAdapter.CategoryData(requireContext().getString(R.string.m0255), true))

            // The index passed here is the position that the summary's listener later reports in
            // RouteSelectEvent.
            pathAdapterData.add(convertToSummaryData(event.dataList[0], 0))
            if(event.dataList.size > 1) {
                pathAdapterData.add(NewMetroPathAdapter.CategoryData(requireContext().getString(R.string.m0256), false))

                for(i in 1 until event.dataList.size) {
                    pathAdapterData.add(convertToSummaryData(event.dataList[i], i))
                }
            }

            adapter.dataList = pathAdapterData
            adapter.time = event.time
            // Original station names are shown only when the current city's language type differs
            // from the stored language type.
            adapter.containsOriginalName = MetroDataStorage.currentCity.langType != MetroDataStorage.langType
            requireView().findViewById<LinearLayout>(R.id.llDetail).setBackgroundColor(Color.parseColor("#f7f7f7"))
        }

        // Both branches scroll back to the top so the new list starts at its first row.
        requireView().findViewById<RecyclerView>(R.id.rvMetroPathList).scrollToPosition(0)
    }

    /**
     * Builds the summary chips and the full detail list for one path up front; the detail list is
     * only attached to the adapter when the summary is tapped.
     */
    private fun convertToSummaryData(publicPath: PublicPath, position: Int): NewMetroPathAdapter.SummaryData {
        requireActivity().checkLocale()

        // Chips run in this order: an optional walk to the start, the first line, a line for each
        // non-direct transfer, the last line, and an optional walk to the destination.
        val lines = arrayListOf<NewMetroPathAdapter.SummaryLineInfoList>()
        var color = MetroDataStorage.metroLine.getLineColor(publicPath.lineIdList[0])

        if(publicPath.walkToDep) {
            val station = publicPath.indirectDepStation
            val nameString = resources.getString(R.string.m0198)
            val walkColor = ContextCompat.getColor(requireContext(), R.color.transferColor)

            lines.add(NewMetroPathAdapter.SummaryLineInfoList(null, station, walkColor, nameString))
        }

        lines.add(NewMetroPathAdapter.SummaryLineInfoList(publicPath.lineIdList[0], publicPath.stationIdList[0], color, MetroDataStorage.metroLineStringArray[publicPath.lineIdList[0]]))

        // Each transferList value is the index in stationIdList where segment index+1 begins, so
        // its line is lineIdList[index + 1]. Direct transfers add no chip.
        for((index, transferIndex) in publicPath.transferList.withIndex()) {
            if(!publicPath.directList.contains(transferIndex)) {
                val lineIndex = index + 1
                color = MetroDataStorage.metroLine.getLineColor(publicPath.lineIdList[lineIndex])
                lines.add(NewMetroPathAdapter.SummaryLineInfoList(publicPath.lineIdList[lineIndex], publicPath.stationIdList[transferIndex], color, MetroDataStorage.metroLineStringArray[publicPath.lineIdList[lineIndex]]))
            }
        }
        // The last chip uses getLineColor, so a final segment reached only through direct
        // transfers takes the color of the line that began that chain.
        lines.add(NewMetroPathAdapter.SummaryLineInfoList(publicPath.lineIdList.last(), publicPath.stationIdList[publicPath.stationIdList.lastIndex], getLineColor(publicPath, publicPath.lineIdList.lastIndex), MetroDataStorage.metroLineStringArray[publicPath.lineIdList.last()]))

        if(publicPath.walkToDest) {
            val station = publicPath.indirectDestStation
            val nameString = resources.getString(R.string.m0198)
            val walkColor = ContextCompat.getColor(requireContext(), R.color.transferColor)

            lines.add(NewMetroPathAdapter.SummaryLineInfoList(null, station, walkColor, nameString))
        }

        // The 10 given here is the same top margin that the empty-event branch restores.
        val summaryData = NewMetroPathAdapter.SummaryData(publicPath.depTime, publicPath.destTime, publicPath.fare, 0, lines, publicPath.getRecommendTypes(), 10)

        val detailData = arrayListOf<NewMetroPathAdapter.PathData>(summaryData)

        // A walk to the start adds a start row and then a walk row with a fixed time of 5.
        if(publicPath.walkToDep) {
            val startStation = MetroDataStorage.metroStationStringArray[publicPath.indirectDepStation]
            val depTime = publicPath.depTime
            val ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.indirectDepStation]

            detailData.add(NewMetroPathAdapter.DetailBigData(NewMetroPathAdapter.DetailBigData.TYPE_START_INDIRECT_TRANSFER, 0, "", 0, "", startStation, depTime, stationOriginalName = ogStation))

            detailData.add(NewMetroPathAdapter.DetailTransferData(NewMetroPathAdapter.DetailTransferData.TYPE_WALK, 5))
        }

        // The range is inclusive, so there is one pass per segment (transfers + 1). For example,
        // with 6 stations and transferList [3], i=0 covers indices 0..2 and i=1 covers indices
        // 3..5.
        for(i in 0..publicPath.transferList.size) {
            var startIndex = if(i == 0) 0 else publicPath.transferList[i - 1]
            val endIndex = if(i == publicPath.transferList.size) {
                            publicPath.stationIdList.lastIndex
                        } else {
                            publicPath.transferList[i] - 1
                        }

            val lineColor = MetroDataStorage.metroLine.getLineColor(publicPath.lineIdList[i])
            val lineName = MetroDataStorage.metroLineStringArray[publicPath.lineIdList[i]]

            // Only a segment that does not begin at a direct transfer gets a boarding row.
            if(!publicPath.directList.contains(startIndex)) {
                // TYPE_START marks only the very first boarding with no walk before it.
                val boardType = if(!publicPath.walkToDep && i == 0) NewMetroPathAdapter.DetailBigData.TYPE_START else NewMetroPathAdapter.DetailBigData.TYPE_START_TRANSFER
                val lineId = publicPath.lineIdList[i]
                val fare = publicPath.fareList[i]
                // A destination of 0 falls back to a direction string; any direction other than 1
                // uses the same string as direction 0.
                val trainBound = if(publicPath.trainDestinationList[i] == 0) {
                    getString(when (publicPath.trainDirectionList[i]) {
                        0 -> {
                            R.string.m0574
                        }
                        1 -> {
                            R.string.m0573
                        }
                        else -> {
                            R.string.m0574
                        }
                    })
                } else {
                    getString(R.string.m0541, MetroDataStorage.metroStationStringArray[publicPath.trainDestinationList[i]])
                }
                val boardStation = MetroDataStorage.metroStationStringArray[publicPath.stationIdList[startIndex]]
                val boardTime = publicPath.depTimeList[i]
                // Train type 1 gets an empty label.
                val trainType = if(publicPath.trainTypeList[i] == 1) {
                    ""
                } else {
                    MetroDataStorage.metroTrainTypeStringArray[publicPath.trainTypeList[i]]
                }
                val ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.stationIdList[startIndex]]

                detailData.add(NewMetroPathAdapter.DetailBigData(boardType, fare, lineName, lineId, trainBound, boardStation, boardTime, color = lineColor, trainType = trainType, stationOriginalName = ogStation))
            }

            // The pre-increment skips the boarding station and the loop stops before endIndex, so
            // only intermediate stations are added. With start 0 and end 2, only index 1 is added.
            while(++startIndex < endIndex) {
                val passStation = MetroDataStorage.metroStationStringArray[publicPath.stationIdList[startIndex]]
                val ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.stationIdList[startIndex]]
                val passTime = publicPath.stationTimeList[startIndex]

                detailData.add(NewMetroPathAdapter.DetailPassData(passStation, lineColor, lineColor, ogStation, passTime))
            }

            // When the next segment is a direct transfer, the station at endIndex becomes a pass
            // row carrying both line colors, and no arrival or transfer rows are added.
            if(i < publicPath.transferList.size && publicPath.directList.contains(publicPath.transferList[i])) {
                val station = MetroDataStorage.metroStationStringArray[publicPath.stationIdList[endIndex]]
                val transferColor = MetroDataStorage.metroLine.getLineColor(publicPath.lineIdList[i+1])
                val ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.stationIdList[endIndex]]
                val time = publicPath.stationTimeList[endIndex]

                detailData.add(NewMetroPathAdapter.DetailPassData(station, lineColor, transferColor, ogStation, time))
            } else {
                // && binds tighter than ||. The value is true when the next segment's first
                // station id differs from this segment's last, or when this is the final segment
                // and a walk follows.
                val willTransfer = i < publicPath.transferList.size && publicPath.stationIdList[endIndex] != publicPath.stationIdList[publicPath.transferList[i]] || publicPath.walkToDest && i == publicPath.transferList.size
                // Only the final segment without a walk afterwards gets TYPE_END. Every other
                // arrival is followed by a transfer row.
                val isFinalArrival = !publicPath.walkToDest && i == publicPath.transferList.size

                val arrivalType = if(isFinalArrival) NewMetroPathAdapter.DetailBigData.TYPE_END else NewMetroPathAdapter.DetailBigData.TYPE_END_TRANSFER
                var station = MetroDataStorage.metroStationStringArray[publicPath.stationIdList[endIndex]]
                var arrivalTime = publicPath.destTimeList[i]
                var ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.stationIdList[endIndex]]

                detailData.add(NewMetroPathAdapter.DetailBigData(arrivalType, 0, "", 0, "", station, arrivalTime, lineColor, stationOriginalName = ogStation))

                if(!isFinalArrival) {
                    // A walk after the final segment takes priority; otherwise, a change of
                    // station id is an indirect transfer.
                    val transferType = if(publicPath.walkToDest && i == publicPath.transferList.size) {
                        NewMetroPathAdapter.DetailTransferData.TYPE_WALK
                    } else if(willTransfer) {
                        NewMetroPathAdapter.DetailTransferData.TYPE_TRANSFER_INDIRECT
                    } else {
                        NewMetroPathAdapter.DetailTransferData.TYPE_TRANSFER
                    }

                    // When i is one past the end of transferTimeList, a fixed 5 is used.
                    val transferTime = if(i == publicPath.transferTimeList.size) {
                        5
                    } else {
                        publicPath.transferTimeList[i]
                    }

                    detailData.add(NewMetroPathAdapter.DetailTransferData(transferType, transferTime))
                }
            }
        }

        // A walk to the destination closes the list with an end row at the indirect destination
        // station.
        if(publicPath.walkToDest) {
            val station = MetroDataStorage.metroStationStringArray[publicPath.indirectDestStation]
            val time = publicPath.destTime
            val ogStation = MetroDataStorage.metroStationOGStringArray[publicPath.indirectDestStation]

            detailData.add(NewMetroPathAdapter.DetailBigData(NewMetroPathAdapter.DetailBigData.TYPE_END_INDIRECT_TRANSFER, 0, "", 0, "", station, time, stationOriginalName = ogStation))
        }

        // detailData[0] is the same summaryData object that is held in pathAdapterData, so zeroing
        // its margin and hiding its badges also changes the overview row. The empty-event branch
        // undoes this.
        summaryData.listener = {
            busProvider.post(SetToolbarEvent(NuuaToolbar.TOOLBAR_PATH_DETAIL))

            adapter.dataList = detailData

            (detailData[0] as NewMetroPathAdapter.SummaryData).topMarginDp = 0
            (detailData[0] as NewMetroPathAdapter.SummaryData).recommendTypeShow = false

            requireView().findViewById<RecyclerView>(R.id.rvMetroPathList).scrollToPosition(0)

            busProvider.post(RouteSelectEvent(position, publicPath, detailData))
            NewLogic.sendPathLog(280, publicPath)
        }

        return summaryData
    }

    /**
     * Recursion steps back while the transfer into the target line is direct. For example, with
     * transferList [3,6] and 6 direct, index 2 steps back to 1; 3 is not direct, so the color of
     * lineIdList[1] is returned.
     */
    private fun getLineColor(path: PublicPath, targetLineIdx: Int): Int {
        // A direct (through) transfer keeps the color of the previous line
        if(targetLineIdx != 0) {
            if(path.directList.contains(path.transferList[targetLineIdx - 1])) {
                return getLineColor(path, targetLineIdx - 1)
            }
        }

        return MetroDataStorage.metroLine.getLineColor(path.lineIdList[targetLineIdx])
    }

    @Subscribe
    fun onTimePickerEvent(event: TimePickerEvent) {}
}
