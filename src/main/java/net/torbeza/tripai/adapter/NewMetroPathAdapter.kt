/*
 * Renders a planned metro trip as one scrolling list whose rows are built from a mixed list of
 * PathData records: category headers, route summary cards, and detail rows for boarding/alighting
 * stations, stations passed and transfers. getItemViewType maps each record's class to a view-type
 * constant, onCreateViewHolder inflates the matching layout, and onBindViewHolder sends the record
 * to one of the overloaded bind methods, adding margins or padding based on the row's position.
 * Currency, fare format and line icons depend on the global MetroDataStorage.mapType, which must
 * already hold a supported city before any fare is formatted. Times are minute counts shown as
 * HH:MM, and the shared time property also feeds the time-picker button.
 */
package net.torbeza.tripai.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import kotlin.jvm.JvmOverloads
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.R
import net.torbeza.tripai.event.TimePickerEvent
import net.torbeza.tripai.struct.DATA_BANGKOK
import net.torbeza.tripai.struct.DATA_BEIJING
import net.torbeza.tripai.struct.DATA_BUSAN
import net.torbeza.tripai.struct.DATA_DAEGU
import net.torbeza.tripai.struct.DATA_HONGKONG
import net.torbeza.tripai.struct.DATA_KAOHSIUNG
import net.torbeza.tripai.struct.DATA_OSAKA
import net.torbeza.tripai.struct.DATA_SEOUL
import net.torbeza.tripai.struct.DATA_SHANGHAI
import net.torbeza.tripai.struct.DATA_SINGAPORE
import net.torbeza.tripai.struct.DATA_TAIPEI
import net.torbeza.tripai.struct.DATA_TOKYO
import net.torbeza.tripai.struct.InvalidMapTypeException
import net.torbeza.tripai.struct.InvalidViewTypeException
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.utility.checkLocale
import net.torbeza.tripai.utility.toPx

/**
 * time is a minute count; category rows show it as HH:MM and split it into hour and minute for the
 * picker event. Assigning it does not notify the adapter, so visible rows only show a new value
 * when they are next bound.
 */
class NewMetroPathAdapter @JvmOverloads constructor(
    val context: Context,
    dataList: ArrayList<PathData>,
    containsOriginalName: Boolean,
    var time: Int = 0
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created on first use, which is the first onCreateViewHolder call. context.checkLocale() runs
     * once, just before that first inflation, and never again for this adapter.
     */
    private val inflater by lazy {
        context.checkLocale()
        LayoutInflater.from(context)
    }

    /**
     * Marker type for every record the adapter can show; getItemViewType dispatches on the
     * concrete class, and any class it does not list throws IllegalStateException.
     */
    interface PathData

    /**
     * Header row text; only the row with isFirstCategory set shows the time-picker button.
     */
    data class CategoryData(
        val text: String,
        val isFirstCategory: Boolean
    ) : PathData

    /**
     * One route card. startTime and endTime are minute counts, and their difference gives the
     * total duration. topMarginDp is in dp and converted when bound. When recommendTypeShow is
     * false no badges are drawn. listener runs when the whole card is tapped.
     */
    data class SummaryData(
        val startTime: Int,
        val endTime: Int,
        val fare: Int,
        val fareType: Int,
        val stationInfoList: ArrayList<SummaryLineInfoList>,
        val recommendTypeList: ArrayList<Int>,
        var topMarginDp: Int,
        var recommendTypeShow: Boolean = true,
        var listener: (() -> Unit)? = null
    ) : PathData

    /**
     * One stop on the summary's vertical route strip. stationIdx indexes
     * MetroDataStorage.metroStationStringArray. A null lineIdx makes the segment draw the walk
     * icon and the image-width layout.
     */
    data class SummaryLineInfoList(
        val lineIdx: Int? = null,
        val stationIdx: Int,
        val lineColor: Int,
        val lineName: String
    )

    /**
     * Boarding or alighting row; type takes one of the companion constants. A negative fare, the
     * default -1, hides the fare label. lineId indexes MetroDataStorage.metroLineStringArray for
     * the shown line name. trainType and stationOriginalName are shown only when non-empty or
     * enabled.
     */
    data class DetailBigData @JvmOverloads constructor(
        val type: Int,
        val fare: Int = -1,
        val lineName: String = "",
        val lineId: Int = 0,
        val trainDestination: String = "",
        val stationName: String,
        val time: Int = -1,
        @ColorInt val color: Int = -1,
        val trainType: String = "",
        val stationOriginalName: String = ""
    ) : PathData {
        /**
         * Values kept apart from the adapter's own view-type constants (2000 range) and the
         * transfer constants (20000 range), so a mixed-up int is unlikely to match by chance.
         */
        companion object {
            const val TYPE_START = 10001
            const val TYPE_START_TRANSFER = 10002
            const val TYPE_START_INDIRECT_TRANSFER = 10003
            const val TYPE_END = 10004
            const val TYPE_END_TRANSFER = 10005
            const val TYPE_END_INDIRECT_TRANSFER = 10006
        }
    }

    /**
     * Intermediate station row. The top line and upper half-dot use topColor, and the bottom line
     * and lower half-dot use bottomColor. bottomColor defaults to topColor, so a station on a
     * single line draws in one colour.
     */
    data class DetailPassData @JvmOverloads constructor(
        val stationName: String,
        @ColorInt val topColor: Int,
        @ColorInt val bottomColor: Int = topColor,
        val stationOriginalName: String = "",
        val time: Int
    ) : PathData

    /**
     * Transfer or walk row. time is passed as the format argument of the chosen string, whichever
     * transfer type is picked.
     */
    data class DetailTransferData(
        val transferType: Int,
        val time: Int
    ) : PathData {
        companion object {
            const val TYPE_WALK = 20001
            const val TYPE_TRANSFER = 20002
            const val TYPE_TRANSFER_INDIRECT = 20003
        }
    }

    data class DetailEndData @JvmOverloads constructor(
        val isTransfer: Boolean,
        val stationName: String,
        val time: Int,
        @ColorInt val color: Int,
        val stationOriginalName: String = ""
    ) : PathData

    /**
     * Pixel sizes resolved once at construction through toPx and reused by every bind call. The
     * "Og" variants apply when original station names are shown.
     */
    private val lineIconMargin = 1.toPx()
    private val dotIconMargin = 21.toPx()
    private val passTopLineHeight = 5.toPx()
    private val passTopLineHeightOg = 5.toPx()
    /**
     * The pass icon sits 1dp above the bottom of the top line. With the 5dp line this gives a 4dp
     * top margin.
     */
    private val passIconMargin = passTopLineHeight - 1.toPx()
    private val passIconMarginOg = passTopLineHeightOg - 1.toPx()
    /**
     * The bottom line grows from 23dp to 30dp when the extra original-name text line is shown.
     */
    private val passBottomLineHeight = 23.toPx()
    private val passBottomLineHeightOg = 30.toPx()


    /**
     * Every bind reads this property directly. Setting it does not call notifyDataSetChanged, so
     * rows already on screen keep their old layout until they are rebound.
     */
    var containsOriginalName: Boolean = containsOriginalName
        set(value) {
            field = value
            isContainsOriginalName = value
        }
    private var isContainsOriginalName: Boolean = containsOriginalName
    /**
     * Each assignment replaces the backing list and triggers a full rebind. Changing the contents
     * of the same list in place triggers nothing.
     */
    var dataList: ArrayList<PathData> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Routes the constructor list through the setter above, so the list is stored and observers
     * are notified at construction.
     */
    init {
        this.dataList = dataList
    }

    /**
     * Picks a currency prefix from the current map type. An unsupported map type throws
     * InvalidMapTypeException, so getFareText throws as well.
     */
    private fun getCurrencySign(): String {
        return when (MetroDataStorage.mapType) {
            DATA_SEOUL, DATA_BUSAN, DATA_DAEGU -> "KR￦"
            DATA_SINGAPORE -> "S$"
            DATA_TAIPEI, DATA_KAOHSIUNG -> "NT$"
            DATA_OSAKA, DATA_TOKYO -> "JP¥"
            DATA_HONGKONG -> "HK$"
            DATA_SHANGHAI, DATA_BEIJING -> "CN¥"
            DATA_BANGKOK -> "฿"
            else -> throw InvalidMapTypeException(MetroDataStorage.mapType)
        }
    }

    /**
     * The same HH:MM formatting as the detail rows, applied to the adapter-wide time.
     */
    private fun getCurTimeText(): String {
        return getTimeText(this.time, false)
    }

    /**
     * Each view type maps to exactly one layout and holder. An unknown view type throws
     * InvalidViewTypeException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CATEGORY -> {
                val view = inflater.inflate(R.layout.item_path_category, parent, false)
                CategoryViewHolder(view)
            }
            TYPE_SUMMARY -> {
                val view = inflater.inflate(R.layout.item_path_summary, parent, false)
                SummaryViewHolder(view)
            }
            TYPE_DETAIL_BIG -> {
                val view = inflater.inflate(R.layout.item_path_detail_big, parent, false)
                DetailBigViewHolder(view)
            }
            TYPE_DETAIL_PASS -> {
                val view = inflater.inflate(R.layout.item_path_detail_pass, parent, false)
                DetailPassViewHolder(view)
            }
            TYPE_DETAIL_TRANSFER -> {
                val view = inflater.inflate(R.layout.item_path_detail_transfer, parent, false)
                DetailTransferViewHolder(view)
            }
            else -> throw InvalidViewTypeException(viewType)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * This order must stay in step with onCreateViewHolder and onBindViewHolder. A record class
     * missing here fails with IllegalStateException before any view is created.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataList[position]) {
            is CategoryData -> TYPE_CATEGORY
            is SummaryData -> TYPE_SUMMARY
            is DetailBigData -> TYPE_DETAIL_BIG
            is DetailPassData -> TYPE_DETAIL_PASS
            is DetailTransferData -> TYPE_DETAIL_TRANSFER
            else -> throw IllegalStateException()
        }
    }

    /**
     * Each holder class is tied to one record class by getItemViewType, so the casts below only
     * fail if the list changes between the view-type lookup and the bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryViewHolder -> bind(holder, dataList[position] as CategoryData)
            is SummaryViewHolder -> bind(
                holder,
                dataList[position] as SummaryData,
                when {
                    // Only summary cards strictly between position 2 and the last position get a
                    // 10dp gap below. In a list of 6 rows, positions 3 and 4 get it, and positions
                    // 0–2 and 5 get 0.
                    position > 2 && position < dataList.lastIndex -> 10.toPx()
                    else -> 0
                }
            )
            is DetailBigViewHolder -> bind(
                holder,
                dataList[position] as DetailBigData,
                when (position) {
                    // Only a boarding or alighting row sitting at position 1 gets 10dp of top
                    // padding.
                    1 -> 10.toPx()
                    else -> 0
                },
                when (position) {
                    // The last row gets 20dp of bottom padding, so the list ends with space below
                    // it.
                    dataList.lastIndex -> 20.toPx()
                    else -> 0
                }
            )
            is DetailPassViewHolder -> bind(holder, dataList[position] as DetailPassData)
            is DetailTransferViewHolder -> bind(holder, dataList[position] as DetailTransferData)
            else -> throw IllegalStateException()
        }
    }

    /**
     * Binds a header row and refreshes the picker time label on every bind, so a rebind shows the
     * current time value.
     */
    private fun bind(holder: CategoryViewHolder, data: CategoryData) {
        holder.itemView.run {
            this.findViewById<TextView>(R.id.tvCategory).text = data.text
            this.findViewById<TextView>(R.id.tvTimeOfPicker).text = getCurTimeText()
            this.findViewById<ConstraintLayout>(R.id.button_timePicker).let {
                // Visibility is set in both branches because holders are recycled. A
                // first-category view reused for a later header must hide the button again.
                if (data.isFirstCategory) {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener {
                        // Sends the stored time as hour and minute through the bus. For example,
                        // 545 becomes TimePickerEvent(9, 5).
                        BusProvider.post(TimePickerEvent(this@NewMetroPathAdapter.time / 60, this@NewMetroPathAdapter.time % 60))
                    }
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Fills one summary card. It writes the header texts, rebuilds the vertical station strip
     * inside flSummaryPathDetail, then rebuilds the recommendation badges inside
     * llSummaryPathType.
     */
    private fun bind(holder: SummaryViewHolder, data: SummaryData, bottomMargin: Int) {
        val timeText = "${getTimeText(data.startTime, false)} - ${getTimeText(data.endTime, false)}"
        // Duration in minutes, split into hours and minutes. For a start of 500 and an end of 575,
        // duration is 75, giving 1 hour and 15 minutes.
        val duration = data.endTime - data.startTime
        val durationMinute = duration % 60
        // Three formats are used. A whole number of hours (for example 120 gives "2") uses m0178,
        // and this includes a 0 duration. Under an hour (for example 45) uses m0180. Mixed values
        // (for example 75 gives "1" and "15") use m0179.
        val totalTime = if (durationMinute == 0) {
            context.getString(R.string.m0178, (duration / 60).toString())
        } else {
            val durationHour = duration / 60
            if (durationHour == 0) {
                context.getString(R.string.m0180, durationMinute.toString())
            } else {
                context.getString(R.string.m0179, durationHour.toString(), durationMinute.toString())
            }
        }
        val fare = getFareText(data.fare)
        holder.itemView.run {
            this.findViewById<LinearLayout>(R.id.summaryInfo).run {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // The card's top margin comes from the record, converted from dp to px on each
                // bind.
                params.topMargin = data.topMarginDp.toPx()
            }
            this.findViewById<TextView>(R.id.tvSummaryTime).text = timeText
            this.findViewById<TextView>(R.id.tvSummaryTotalTime).text = totalTime
            this.findViewById<TextView>(R.id.tvSummaryFare).text = fare

            // A new listener is set on every bind, so a recycled card never keeps the previous
            // record's callback. A null listener makes taps do nothing.
            this@run.setOnClickListener {
                data.listener?.invoke()
            }

            // Both containers are cleared because a recycled holder still holds the children added
            // for its previous record. Without this, stations and badges would pile up.
            this.findViewById<FrameLayout>(R.id.flSummaryPathDetail).removeAllViews()
            this.findViewById<LinearLayout>(R.id.llSummaryPathType).removeAllViews()
            // Overwrites the bottom margin chosen in onBindViewHolder, including 0, so a reused
            // card drops any gap it had before.
            val params = this.layoutParams as RecyclerView.LayoutParams
            params.bottomMargin = bottomMargin

            // topMargin stacks each station child lower inside the FrameLayout. lastLineColor
            // carries the colour of the previous segment so the next station's upper half and top
            // line can continue it.
            var topMargin = 0
            var lastLineColor = 0
            data.stationInfoList.forEachIndexed { index, summaryLineInfoList ->
                var idx: Int? = summaryLineInfoList.lineIdx
                var lineColor = summaryLineInfoList.lineColor
                var lineName: String = summaryLineInfoList.lineName

                // The layout is chosen from the row's own lineIdx, before any look-ahead below.
                // Osaka and Tokyo always use the image-width layout, and other cities use it only
                // for null-line (walk) segments.
                val layoutRes = when (MetroDataStorage.mapType) {
                    DATA_OSAKA, DATA_TOKYO -> R.layout.item_path_summary_station_width_image
                    else -> if (idx == null) {
                        R.layout.item_path_summary_station_width_image
                    } else {
                        R.layout.item_path_summary_station
                    }
                }

                val child = inflater.inflate(
                    layoutRes,
                    this.findViewById<FrameLayout>(R.id.flSummaryPathDetail),
                    false
                )
                // Branches are checked in order, so index 0 always takes the first branch even
                // when it is also size - 2 or the last index. For a 4-entry list, indices 0, 1, 2
                // and 3 take the first, middle, look-ahead and last branches.
                when {
                    index == 0 -> {
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.vSummaryLine).setBackgroundColor(lineColor)
                    }
                    // A middle station: the upper half and top line use the previous segment's
                    // colour, and the lower half and line below use this segment's colour.
                    index < data.stationInfoList.size - 2 -> {
                        child.findViewById<View>(R.id.vSummaryLineTop).setBackgroundColor(lastLineColor)
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(lastLineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.vSummaryLine).setBackgroundColor(lineColor)
                        child.findViewById<View>(R.id.vSummaryLineTopArea).visibility = View.VISIBLE
                    }
                    // The second-to-last station looks one entry ahead. The last entry's line
                    // colour, name and lineIdx become this row's outgoing segment, so the final
                    // leg is labelled from here.
                    index == data.stationInfoList.size - 2 -> {
                        child.findViewById<View>(R.id.vSummaryLineTop).setBackgroundColor(lastLineColor)
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(lastLineColor, PorterDuff.Mode.SRC_IN)

                        // These overrides also change the label, the icon and the lastLineColor
                        // stored after this pass. The last row therefore continues in the final
                        // entry's colour.
                        lineColor = data.stationInfoList[index + 1].lineColor
                        lineName = data.stationInfoList[index + 1].lineName
                        idx = data.stationInfoList[index + 1].lineIdx

                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.vSummaryLine).setBackgroundColor(lineColor)
                        child.findViewById<View>(R.id.vSummaryLineTopArea).visibility = View.VISIBLE
                    }
                    // The final stop only draws its dot and incoming top line. Its line label
                    // block and outgoing line are hidden because no segment leaves it.
                    index == data.stationInfoList.size - 1 -> {
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<View>(R.id.ivSummaryIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        child.findViewById<LinearLayout>(R.id.ivStationInfo).visibility = View.GONE
                        child.findViewById<View>(R.id.vSummaryLineTop).setBackgroundColor(lineColor)
                        child.findViewById<View>(R.id.vSummaryLine).visibility = View.GONE
                    }
                }

                // The last entry gets no line label or icon. Its segment was already labelled by
                // the look-ahead row, or, in a one-entry list, there is no segment.
                if (index != data.stationInfoList.lastIndex) {
                    child.findViewById<TextView>(R.id.tvSummaryLineName).run {
                        setTextColor(lineColor)
                        text = lineName
                    }

                    child.findViewById<ImageView>(R.id.ivLineIconImage).run {
                        // Osaka and Tokyo rows with a line show the tinted line icon, looked up by
                        // drawable name through getLineIconIdx. Any city's null-line row shows the
                        // walk icon untinted. Other rows hide the icon.
                        if ((MetroDataStorage.mapType == DATA_OSAKA || MetroDataStorage.mapType == DATA_TOKYO) && idx != null) {
                            this.visibility = View.VISIBLE
                            setImageResource(
                                resources.getIdentifier(
                                    "ic_${MetroDataStorage.metroLine.getLineIconIdx(idx)}",
                                    "drawable",
                                    child.context.packageName
                                )
                            )
                            this.setColorFilter(lineColor, PorterDuff.Mode.SRC_IN)
                        } else if (idx == null) {
                            this.visibility = View.VISIBLE
                            setImageResource(
                                resources.getIdentifier(
                                    "ic_path_walk",
                                    "drawable",
                                    child.context.packageName
                                )
                            )
                        } else {
                            this.visibility = View.GONE
                        }
                    }
                }

                child.findViewById<TextView>(R.id.tvSummaryStation).run {
                    // The station name is read by index from the storage array; the look-ahead
                    // step never changes which station a row names.
                    text = MetroDataStorage.metroStationStringArray[summaryLineInfoList.stationIdx]
                }
                val childParams = child.layoutParams as FrameLayout.LayoutParams
                // Children are placed 39dp apart. The first is at 0, the second at 39dp, the third
                // at 78dp, and so on.
                childParams.topMargin = topMargin
                this.findViewById<FrameLayout>(R.id.flSummaryPathDetail).addView(child, childParams)
                topMargin += 39.toPx()
                lastLineColor = lineColor
            }

            //해당 설정이 바뀔 경우 추천 유형은 사라진다.
            if (!data.recommendTypeShow)
                // Because run is inline, this return leaves the whole bind method. The badge
                // container was already emptied above, so no stale badges remain.
                return

            // A fresh badge view is inflated for each recommendation type, in list order.
            data.recommendTypeList.forEach { type ->
                val typeView = inflater.inflate(
                    R.layout.view_path_type,
                    this.findViewById<LinearLayout>(R.id.llSummaryPathType),
                    false
                )
                when (type) {
                    // The best-route badge uses the nuua fill, white text and no shadow. The time,
                    // fare and transfer badges below share the recommendTypeColor fill, black text
                    // and a visible shadow.
                    PublicPath.RECOMMEND_BEST -> {
                        typeView.findViewById<TextView>(R.id.tvPathType).run {
                            this.background.setColorFilter(
                                ContextCompat.getColor(this.context, R.color.nuua),
                                PorterDuff.Mode.SRC_IN
                            )
                            text = this.context.getString(R.string.m0556)
                            setTextColor(Color.WHITE)
                        }
                        typeView.findViewById<View>(R.id.vPathTypeShadow).visibility = View.GONE
                    }
                    PublicPath.RECOMMEND_TIME -> {
                        typeView.findViewById<TextView>(R.id.tvPathType).run {
                            this.background.setColorFilter(
                                ContextCompat.getColor(this.context, R.color.recommendTypeColor),
                                PorterDuff.Mode.SRC_IN
                            )
                            text = this.context.getString(R.string.m0557)
                            setTextColor(Color.BLACK)
                        }
                        typeView.findViewById<View>(R.id.vPathTypeShadow).visibility = View.VISIBLE
                    }
                    PublicPath.RECOMMEND_FARE -> {
                        typeView.findViewById<TextView>(R.id.tvPathType).run {
                            this.background.setColorFilter(
                                ContextCompat.getColor(this.context, R.color.recommendTypeColor),
                                PorterDuff.Mode.SRC_IN
                            )
                            text = this.context.getString(R.string.m0558)
                            setTextColor(Color.BLACK)
                        }
                        typeView.findViewById<View>(R.id.vPathTypeShadow).visibility = View.VISIBLE
                    }
                    PublicPath.RECOMMEND_TRANSFER -> {
                        typeView.findViewById<TextView>(R.id.tvPathType).run {
                            this.background.setColorFilter(
                                ContextCompat.getColor(this.context, R.color.recommendTypeColor),
                                PorterDuff.Mode.SRC_IN
                            )
                            text = this.context.getString(R.string.m0559)
                            setTextColor(Color.BLACK)
                        }
                        typeView.findViewById<View>(R.id.vPathTypeShadow).visibility = View.VISIBLE
                    }
                    else -> {
                        // An unrecognised type gets the common fill and shadow but no text
                        // assignment, so it keeps whatever text the inflated layout defines.
                        typeView.findViewById<TextView>(R.id.tvPathType).run {
                            this.background.setColorFilter(
                                ContextCompat.getColor(this.context, R.color.recommendTypeColor),
                                PorterDuff.Mode.SRC_IN
                            )
                            setTextColor(Color.BLACK)
                        }
                        typeView.findViewById<View>(R.id.vPathTypeShadow).visibility = View.VISIBLE
                    }
                }
                // Badges are appended in order, so their left-to-right order follows
                // recommendTypeList.
                this.findViewById<LinearLayout>(R.id.llSummaryPathType).addView(typeView)
            }
        }
    }

    /**
     * Binds a boarding or alighting row. The branch on data.type sets which parts show, their
     * colours and their margins. Station name, time, original name and padding are then set the
     * same way for every type.
     */
    private fun bind(
        holder: DetailBigViewHolder,
        data: DetailBigData,
        topPadding: Int = 0,
        bottomPadding: Int = 0
    ) {
        holder.itemView.run {
            when (data.type) {
                DetailBigData.TYPE_START, DetailBigData.TYPE_START_TRANSFER -> {
                    // Only a boarding row reached by transfer shows the dotted connector above;
                    // the row for the trip's first boarding hides it.
                    this.findViewById<LinearLayout>(R.id.vLineDot).visibility = if (data.type == DetailBigData.TYPE_START) View.GONE else View.VISIBLE
                    this.findViewById<View>(R.id.vLine).visibility = View.GONE

                    // A non-empty lineName only controls the line icon. Osaka and Tokyo show the
                    // icon tinted with data.color, and other cities hide it.
                    if (data.lineName.isNotEmpty()) {
                        if (MetroDataStorage.mapType == DATA_OSAKA || MetroDataStorage.mapType == DATA_TOKYO) {
                            this.findViewById<ImageView>(R.id.lineIcon).run {
                                visibility = View.VISIBLE
                                scaleType = ImageView.ScaleType.CENTER_INSIDE
                                setImageResource(
                                    this.resources.getIdentifier(
                                        "ic_${MetroDataStorage.metroLine.getLineIconIdx(data.lineId)}",
                                        "drawable",
                                        this.context.packageName
                                    )
                                )
                                findViewById<ImageView>(R.id.lineIcon).setColorFilter(data.color)
                            }
                        } else {
                            this.findViewById<ImageView>(R.id.lineIcon).visibility = View.GONE
                        }
                    }

                    this.findViewById<ConstraintLayout>(R.id.vStartBottomDot).visibility = View.GONE
                    this.findViewById<LinearLayout>(R.id.lineInfo).visibility = View.VISIBLE
                    this.findViewById<TextView>(R.id.tvLineName).run {
                        // The visible line name comes from metroLineStringArray at lineId, not
                        // from data.lineName.
                        text = MetroDataStorage.metroLineStringArray[data.lineId]
                        setTextColor(data.color)
                    }
                    this.findViewById<TextView>(R.id.tvLineFare).run {
                        // A negative fare hides the label; 0 and above is formatted with the
                        // city's currency.
                        if (data.fare >= 0) {
                            text = getFareText(data.fare)
                            visibility = View.VISIBLE
                        } else
                            visibility = View.GONE
                    }
                    // A boarding dot sits 43dp down to leave room for the line info block above
                    // it. Both halves take the line colour.
                    this.findViewById<View>(R.id.ivStartIcon).run {
                        (layoutParams as ConstraintLayout.LayoutParams).topMargin = 43.toPx()
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(data.color, PorterDuff.Mode.SRC_IN)
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(data.color, PorterDuff.Mode.SRC_IN)
                    }
                    this.findViewById<TextView>(R.id.tvStartDestination).run {
                        text = data.trainDestination
                        setTextColor(data.color)
                    }
                    this.findViewById<TextView>(R.id.tvStartTrainType).run {
                        // An empty trainType hides the label, and any other value shows it.
                        if (data.trainType.isEmpty())
                            visibility = View.GONE
                        else {
                            text = data.trainType
                            visibility = View.VISIBLE
                        }
                    }
                    this.findViewById<View>(R.id.vStartLine).run {
                        setBackgroundColor(data.color)
                        visibility = View.VISIBLE
                    }
                    this.findViewById<View>(R.id.vStartLineMin).run {
                        // The short line segment grows from 20dp to 30dp when original names are
                        // shown, matching the extra text line.
                        layoutParams.height = if (containsOriginalName)
                            30.toPx()
                        else
                            20.toPx()
                    }
                }
                // Start of a walking (indirect) transfer leg. There is no line info, fare,
                // connecting line or icon; only the bottom dot and a transferColor marker 5dp down
                // are shown.
                DetailBigData.TYPE_START_INDIRECT_TRANSFER -> {
                    this.findViewById<LinearLayout>(R.id.vLineDot).visibility = View.GONE
                    this.findViewById<View>(R.id.vLine).visibility = View.GONE

                    this.findViewById<LinearLayout>(R.id.lineInfo).visibility = View.GONE
                    this.findViewById<TextView>(R.id.tvLineFare).visibility = View.GONE

                    this.findViewById<ConstraintLayout>(R.id.vStartBottomDot).visibility =
                        View.VISIBLE
                    this.findViewById<View>(R.id.ivStartIcon).run {
                        (layoutParams as ConstraintLayout.LayoutParams).topMargin = 5.toPx()

                        val color =
                            ContextCompat.getColor(context, R.color.transferColor)
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    }
                    this.findViewById<View>(R.id.vStartLine).visibility = View.GONE
                    this.findViewById<ImageView>(R.id.lineIcon).visibility = View.GONE
                }
                // The three alighting types share this branch; the checks inside single out the
                // indirect-transfer case.
                DetailBigData.TYPE_END, DetailBigData.TYPE_END_TRANSFER, DetailBigData.TYPE_END_INDIRECT_TRANSFER -> {
                    if (data.type == DetailBigData.TYPE_END_INDIRECT_TRANSFER)
                        this.findViewById<View>(R.id.vLine).visibility = View.GONE
                    else
                        this.findViewById<View>(R.id.vLine).run {
                            setBackgroundColor(data.color)
                            visibility = View.VISIBLE
                        }

                    // Indirect-transfer ends use transferColor and a 21dp top margin. Normal and
                    // transfer ends use the line colour and a 1dp margin, sitting right under the
                    // incoming line.
                    this.findViewById<View>(R.id.ivStartIcon).run {
                        val color =
                            if (data.type == DetailBigData.TYPE_END_INDIRECT_TRANSFER) {
                                ContextCompat.getColor(
                                    context,
                                    R.color.transferColor
                                )
                            } else data.color
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_top)
                            .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        findViewById<View>(R.id.ivStartIcon)
                            .findViewById<ImageView>(R.id.path_half_circle_bottom)
                            .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                        (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                            if (data.type == DetailBigData.TYPE_END_INDIRECT_TRANSFER)
                                dotIconMargin
                            else
                                lineIconMargin
                    }
                    // Only an alighting row that leads into a transfer shows the bottom dot that
                    // continues toward the next row.
                    this.findViewById<ConstraintLayout>(R.id.vStartBottomDot).visibility =
                        if (data.type == DetailBigData.TYPE_END_TRANSFER)
                            View.VISIBLE
                        else
                            View.GONE
                    this.findViewById<LinearLayout>(R.id.lineInfo).visibility = View.GONE
                    this.findViewById<View>(R.id.vStartLine).visibility = View.GONE
                    this.findViewById<TextView>(R.id.tvLineFare).visibility = View.GONE

                    this.findViewById<LinearLayout>(R.id.vLineDot).visibility = View.GONE
                    // The line icon is only hidden here for Osaka and Tokyo. For other cities this
                    // branch leaves the icon's visibility as the holder last had it.
                    if (MetroDataStorage.mapType == DATA_OSAKA || MetroDataStorage.mapType == DATA_TOKYO)
                        this.findViewById<ImageView>(R.id.lineIcon).visibility = View.GONE
                }
            }
            // The station name gets 4dp of top margin for TYPE_END and TYPE_END_TRANSFER, and 0
            // for every other type, including TYPE_END_INDIRECT_TRANSFER.
            this.findViewById<TextView>(R.id.tvStartStationName).run {
                text = data.stationName
                (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    if (data.type != DetailBigData.TYPE_END && data.type != DetailBigData.TYPE_END_TRANSFER)
                        0
                    else
                        4.toPx()
            }
            // The time is shown as HH:MM; the withSpace argument does not change the output of
            // getTimeText.
            this.findViewById<TextView>(R.id.tvStartTime).text =
                getTimeText(data.time, true)

            // Both branches set visibility, so a recycled row switches correctly when the setting
            // changes between binds.
            if (containsOriginalName) {
                this.findViewById<TextView>(R.id.tvStartStationOriginalName).run {
                    text = data.stationOriginalName
                    visibility = View.VISIBLE
                }
            } else {
                this.findViewById<TextView>(R.id.tvStartStationOriginalName).run {
                    visibility = View.GONE
                }
            }

            // Replaces all four paddings; left and right always end up 0 whatever the layout
            // declared.
            setPadding(0, topPadding, 0, bottomPadding)
        }
    }

    /**
     * Binds a station the route passes through. Line heights, the icon offset and the name margin
     * switch between two sets depending on whether the original-name line is shown.
     */
    private fun bind(
        holder: DetailPassViewHolder,
        data: DetailPassData
    ) {
        holder.itemView.run {
            this.findViewById<View>(R.id.vPassTopLine).run {
                (layoutParams as ConstraintLayout.LayoutParams).height =
                    if (containsOriginalName)
                        passTopLineHeightOg
                    else
                        passTopLineHeight

                setBackgroundColor(data.topColor)
            }
            this.findViewById<View>(R.id.ivPass).run {
                (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    if (containsOriginalName)
                        passIconMarginOg
                    else
                        passIconMargin

                findViewById<View>(R.id.ivPass)
                    .findViewById<ImageView>(R.id.path_half_circle_top)
                    .setColorFilter(data.topColor, PorterDuff.Mode.SRC_IN)

                findViewById<View>(R.id.ivPass)
                    .findViewById<ImageView>(R.id.path_half_circle_bottom)
                    .setColorFilter(data.bottomColor, PorterDuff.Mode.SRC_IN)
            }
            this.findViewById<View>(R.id.vPassBottomLine).run {
                (layoutParams as ConstraintLayout.LayoutParams).height =
                    if (containsOriginalName)
                        passBottomLineHeightOg
                    else
                        passBottomLineHeight

                setBackgroundColor(data.bottomColor)
            }
            // With original names shown, the name moves up to a 0dp margin to make room for the
            // second line; otherwise it gets 2dp.
            this.findViewById<TextView>(R.id.tvPassStationName).run {
                (layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    if (containsOriginalName) 0 else 2.toPx()

                text = data.stationName
            }
            this.findViewById<TextView>(R.id.tvPassStationOriginalName).run {
                if (containsOriginalName) {
                    text = data.stationOriginalName
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            this.findViewById<TextView>(R.id.tvPassTime).text =
                getTimeText(data.time, false)
        }
    }

    /**
     * Binds a transfer row by picking a string from transferType and passing time as its format
     * argument.
     */
    private fun bind(
        holder: DetailTransferViewHolder,
        data: DetailTransferData
    ) {
        holder.itemView.run {
            this.findViewById<TextView>(R.id.tvTransfer).run {
                text = context.getString(
                    when (data.transferType) {
                        DetailTransferData.TYPE_WALK -> R.string.m0566
                        DetailTransferData.TYPE_TRANSFER_INDIRECT -> R.string.m0568
                        // A regular transfer with a positive time uses m0567. A time of 0 or less
                        // uses m0177, which still receives the time argument. Any unlisted
                        // transferType throws IllegalStateException.
                        DetailTransferData.TYPE_TRANSFER -> if (data.time > 0) R.string.m0567 else R.string.m0177
                        else -> throw IllegalStateException()
                    }, data.time
                )
            }
        }
    }

    /**
     * Formats a fare for the current city. Hong Kong fares are read as tenths, so 125 gives
     * "HK$12.50". Singapore fares are read as hundredths with a zero-padded cent part, so 5 gives
     * "S$0.05" and 185 gives "S$1.85". Other cities use the default locale's integer grouping, so
     * 1450 shows as "KR￦1,450" under an English locale.
     */
    private fun getFareText(fare: Int): String {
        return when (MetroDataStorage.mapType) {
            DATA_HONGKONG -> "${getCurrencySign()}${fare / 10}.${fare % 10}0"
            DATA_SINGAPORE -> "${getCurrencySign()}${fare / 100}.${(fare % 100).toString().padStart(2, '0')}"
            else -> "${getCurrencySign()}${NumberFormat.getIntegerInstance().format(fare)}"
        }
    }

    /**
     * Turns a minute count into zero-padded HH:MM. For example, 545 gives "09:05". Hours do not
     * wrap at 24, so 1500 gives "25:00".
     */
    private fun getTimeText(time: Int, withSpace: Boolean): String {
        val hour = time / 60
        val hourText = if (hour < 10) "0$hour" else "$hour"
        val minute = time % 60
        val minuteText = if (minute < 10) "0$minute" else "$minute"

        return "$hourText:$minuteText"
    }

    /**
     * Holders carry no fields; every bind looks its views up with findViewById on itemView.
     */
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class DetailBigViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class DetailPassViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class DetailTransferViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder. Each id must
     * stay unique among these constants.
     */
    companion object {
        const val TYPE_CATEGORY = 2000
        const val TYPE_SUMMARY = 2001
        const val TYPE_DETAIL_BIG = 2002
        const val TYPE_DETAIL_PASS = 2004
        const val TYPE_DETAIL_TRANSFER = 2005
    }
}
