/*
 * Shows metro search rows of four kinds in one RecyclerView, all from a single mixed list: history
 * stations, history paths, favorite stations and search results. getItemViewType maps each item's
 * class to a type code, onCreateViewHolder inflates the layout for that code, and onBindViewHolder
 * casts the item back and hands it to the matching bind overload. Row clicks and deletions are
 * reported through the contact callbacks. A delete first removes the record from DatabaseHelper
 * under the current MetroDataStorage.mapType, then calls metroSearchDataChanged so the owner can
 * rebuild the list. Station rows also get one colored line icon per line, built from
 * MetroLineDataCash.
 */
package net.torbeza.tripai.adapter

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import net.torbeza.tripai.R
import net.torbeza.tripai.contact.NewMetroSearchContact
import net.torbeza.tripai.struct.InvalidViewTypeException
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.MetroLineDataCash
import net.torbeza.tripai.utility.DatabaseHelper
import net.torbeza.tripai.utility.toPx

class NewMetroSearchAdapter @JvmOverloads constructor(
    private var dataList: ArrayList<MetroHistoryData> = arrayListOf(),
    private var contact: NewMetroSearchContact
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each code is returned by getItemViewType and selects a layout. Three of them are also passed
     * to stationSelected to say which kind of row was tapped; path rows report through
     * pathSelected instead.
     */
    companion object {
        const val TYPE_HISTORY_STATION = 1000
        const val TYPE_PATH = 1001
        const val TYPE_FAVORITE = 1002
        const val TYPE_RESULT_STATION = 1003
    }

    private val lineCache = MetroLineDataCash

    /**
     * Marker type for list items. An implementation other than the four below makes
     * getItemViewType throw IllegalStateException.
     */
    interface MetroHistoryData

    data class HistoryStation(
        val stationId: Int,
        val name: String,
    ) : MetroHistoryData

    class HistoryPath(
        val startStationId: Int,
        val startName: String,
        val endStationId: Int,
        val endName: String
    ) : MetroHistoryData

    class HistoryFavorite(
        val stationId: Int,
        val name: String,
    ) : MetroHistoryData

    data class ResultStation(
        val stationId: Int,
        val name: String,
    ) : MetroHistoryData

    class HistoryStationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val lineIconList: LinearLayout = view.findViewById(R.id.station_line_list)
        val stationTextView: TextView = view.findViewById(R.id.stationName)
        val historyDeleteImgLayout: LinearLayout = view.findViewById(R.id.history_item_delete_img_layout)
    }

    class HistoryPathViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val startStationText: TextView = view.findViewById(R.id.start_station)
        val endStationText: TextView = view.findViewById(R.id.end_station)
        val historyPathDeleteImgLayout: LinearLayout = view.findViewById(R.id.history_path_delete_img_layout)
    }

    class HistoryFavoriteViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val lineIconList: LinearLayout = view.findViewById(R.id.station_line_list)
        val stationTextView: TextView = view.findViewById(R.id.stationName)
        val bookMarkDeleteImgLayout: LinearLayout = view.findViewById(R.id.bookmark_item_delete_img_layout)
    }

    class SearchResultViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val lineIconList: LinearLayout = view.findViewById(R.id.station_line_list)
        val stationTextView: TextView = view.findViewById(R.id.stationName)
    }

    /**
     * Any code not listed throws InvalidViewTypeException, so every new item class needs an entry
     * both here and in getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when(viewType) {
            TYPE_HISTORY_STATION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.station_history_item, parent, false)
                holder = HistoryStationViewHolder(view)
            }
            TYPE_PATH -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_result_item_path, parent, false)
                holder = HistoryPathViewHolder(view)
            }
            TYPE_FAVORITE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.station_bookmart_item, parent, false)
                holder = HistoryFavoriteViewHolder(view)
            }
            TYPE_RESULT_STATION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_result_item_station, parent, false)
                holder = SearchResultViewHolder(view)
            }
            else -> throw InvalidViewTypeException(viewType)
        }
        return holder
    }

    override fun getItemCount(): Int = dataList.size

    override fun getItemViewType(position: Int): Int {
        // The item's class alone decides the row type, so two items with equal fields but
        // different classes render differently.
        return when(dataList[position]) {
            is HistoryStation -> TYPE_HISTORY_STATION
            is HistoryPath -> TYPE_PATH
            is HistoryFavorite -> TYPE_FAVORITE
            is ResultStation -> TYPE_RESULT_STATION
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because the holder was created from getItemViewType for the same
        // position. If the list changes without a matching notify call, a cast can fail with
        // ClassCastException.
        when(holder) {
            is HistoryStationViewHolder -> bind(holder, dataList[position] as HistoryStation)
            is HistoryPathViewHolder -> bind(holder, dataList[position] as HistoryPath)
            is HistoryFavoriteViewHolder -> bind(holder, dataList[position] as HistoryFavorite)
            is SearchResultViewHolder -> bind(holder, dataList[position] as ResultStation)
            else -> throw IllegalStateException()
        }
    }

    private fun bind(baseHolder: HistoryStationViewHolder, data: HistoryStation) {
        baseHolder.stationTextView.text = data.name
        // A recycled holder still has the previous station's icons, and without this clear they
        // would pile up on every rebind.
        baseHolder.lineIconList.removeAllViews()
        // Listeners are set again on each bind, so they capture the current item instead of the
        // one the holder last showed.
        baseHolder.historyDeleteImgLayout.setOnClickListener {
            DatabaseHelper.getInstance().removeSearchHistoryStation(data.stationId, MetroDataStorage.mapType)
            contact.metroSearchDataChanged()
        }

        baseHolder.itemView.setOnClickListener {
            contact.stationSelected(data.stationId, TYPE_HISTORY_STATION)
        }

        addLineInfoView(baseHolder.lineIconList, data.stationId)
    }

    private fun bind(baseHolder: HistoryPathViewHolder, data: HistoryPath) {
        // The layout listener below leaves the end name at MATCH_PARENT. Going back to
        // WRAP_CONTENT lets the next pass measure its natural width.
        baseHolder.endStationText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A recycled holder also keeps the width limits set on the start name below.
        baseHolder.startStationText.minWidth = 0
        baseHolder.startStationText.maxWidth = Int.MAX_VALUE
        baseHolder.startStationText.text = data.startName
        baseHolder.endStationText.text = data.endName

        // After the first layout pass, share the free row width between the start and end station names
        baseHolder.endStationText.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed before anything else so it runs once for each bind. Every bind adds
                    // a new listener, and without this they would accumulate and fire again on
                    // later layouts.
                    baseHolder.endStationText
                        .viewTreeObserver
                        .removeOnGlobalLayoutListener (this)
                    // Example: item 400 wide, fixed parts plus delete area 100, gives totalWidth
                    // 300 and half 150. If start is 200 and end is 180, both exceed 150, so start
                    // is fixed at 150. If end is 100, start may grow to 200. If start is 100 and
                    // end is 150, neither branch runs.
                    val totalWidth = baseHolder.itemView.width - (
                            40.toPx() + 28.toPx() + baseHolder.historyPathDeleteImgLayout.width)
                    if (baseHolder.startStationText.width > (totalWidth / 2) &&
                        baseHolder.endStationText.width > (totalWidth / 2)
                    ) {
                        baseHolder.startStationText.setWidth(totalWidth / 2)
                    } else if (baseHolder.endStationText.width < (totalWidth / 2)) {
                        baseHolder.startStationText.setMaxWidth(totalWidth - baseHolder.endStationText.width)
                    }
                    // Once the start name is limited, the end name takes whatever width is left in
                    // the row.
                    baseHolder.endStationText.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        )

        // The row is removed by its start and end station pair, under the map type that is current
        // when tapped.
        baseHolder.historyPathDeleteImgLayout.setOnClickListener {
            DatabaseHelper.getInstance().removeSearchHistoryPath(data.startStationId, data.endStationId, MetroDataStorage.mapType)
            contact.metroSearchDataChanged()
        }

        baseHolder.itemView.setOnClickListener {
            contact.pathSelected(data.startStationId, data.endStationId)
        }
    }

    private fun bind(baseHolder: HistoryFavoriteViewHolder, data: HistoryFavorite) {
        baseHolder.stationTextView.text = data.name
        baseHolder.lineIconList.removeAllViews()
        baseHolder.bookMarkDeleteImgLayout.setOnClickListener {
            // Favorite deletion also calls favoriteDataDelete with the station id, before the
            // general refresh.
            DatabaseHelper.getInstance().removeFavoriteStation(data.stationId, MetroDataStorage.mapType)
            contact.favoriteDataDelete(data.stationId)
            contact.metroSearchDataChanged()
        }

        baseHolder.itemView.setOnClickListener {
            contact.stationSelected(data.stationId, TYPE_FAVORITE)
        }

        addLineInfoView(baseHolder.lineIconList, data.stationId)
    }

    private fun bind(baseHolder: SearchResultViewHolder, data: ResultStation) {
        baseHolder.stationTextView.text = data.name
        baseHolder.lineIconList.removeAllViews()

        addLineInfoView(baseHolder.lineIconList, data.stationId)

        baseHolder.itemView.setOnClickListener {
            contact.stationSelected(data.stationId, TYPE_RESULT_STATION)
        }
    }

    /**
     * Looks up the station's line ids, turns each into an (icon index, color) pair, builds one
     * icon per pair and appends them in that same order. A station with no lines gets no icons.
     */
    private fun addLineInfoView(lineIconList: LinearLayout, stationId: Int) {
        val layoutViewList = ArrayList<ImageView>()

        val stationBelongLineList = arrayListOf<Pair<Int, Int>>()
        lineCache.getLineListByStationId(stationId).forEach { id ->
            stationBelongLineList.add(lineCache.getLineInfoByLineId(id))
        }

        stationBelongLineList.forEach { (lineIconIdx, lineColor) ->
            layoutViewList.add(getCircleImageView(lineIconList, lineIconIdx, lineColor))
        }

        layoutViewList.forEach { iconView ->
            lineIconList.addView(iconView)
        }
    }

    private fun getCircleImageView(parent: View, lineIconIdx: Int, backGroundColor: Int): ImageView {
        val layoutView = ImageView(parent.context)

        // The !! throws if the resource is missing, and the cast throws unless the drawable is a
        // GradientDrawable. The color is applied both as a SRC_IN filter and as the fill.
        val circle = ResourcesCompat.getDrawable(parent.context.resources, R.drawable.line_icon_circle, null)!!.apply {
            setColorFilter(backGroundColor, PorterDuff.Mode.SRC_IN)
            (this as GradientDrawable).setColor(backGroundColor)
        }
        layoutView.background = circle
        layoutView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The icon is resolved by name at run time, for example index 3 looks up drawable ic_3.
        // getIdentifier returns 0 when no such drawable exists, and that leaves the icon without
        // an image on its colored circle.
        layoutView.setImageResource(
            parent.context.resources.getIdentifier("ic_$lineIconIdx", "drawable", parent.context.packageName)
        )
        // Each icon is a fixed 16 square with 5 of space on its right, so icons sit side by side
        // in the horizontal list.
        layoutView.layoutParams = LinearLayout.LayoutParams(16.toPx(), 16.toPx()).apply {
            setMargins(0, 0, 5.toPx(), 0)
        }
        layoutView.setPadding(2.toPx(), 2.toPx(), 2.toPx(), 2.toPx())

        return layoutView
    }
}
