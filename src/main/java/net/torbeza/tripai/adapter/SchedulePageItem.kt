/*
 * A pager tab that carries a layout id and schedule data keyed by Int, each entry a list of Int,
 * TrainInfo and String triples. The create method fixes the tab width at 1f.
 */
package net.torbeza.tripai.adapter

import android.util.SparseArray

import com.ogaclejapan.smarttablayout.utils.PagerItem

import net.torbeza.tripai.struct.TrainInfo
import net.torbeza.tripai.widget.WeekTypeScrollView

class SchedulePageItem private constructor(
    title: String,
    width: Float,
    val layoutId: Int,
    val data: SparseArray<ArrayList<Triple<Int,TrainInfo, String>>>
) : PagerItem(title, width) {
    companion object {
        fun create(title: String, layoutId: Int, data: SparseArray<ArrayList<Triple<Int,TrainInfo, String>>>): SchedulePageItem {
            return SchedulePageItem(title, 1f, layoutId, data)
        }
    }

    /**
     * This is null until a scroll view is assigned to it.
     */
    var weekTypeScrollView: WeekTypeScrollView ?= null
}
