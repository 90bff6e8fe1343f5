/*
 * Holds the schedule pages for a SmartTabLayout pager. Each override passes straight to the
 * PagerItems list it extends, and addPage appends one item.
 */
package net.torbeza.tripai.adapter

import android.content.Context

import com.ogaclejapan.smarttablayout.utils.PagerItems

class SchedulePageItems(context: Context) : PagerItems<SchedulePageItem>(context) {
    override fun contains(item: SchedulePageItem): Boolean = super.contains(item)

    override val size: Int
        get() = super.size

    override fun indexOf(item: SchedulePageItem): Int = super.indexOf(item)

    override fun lastIndexOf(item: SchedulePageItem): Int = super.lastIndexOf(item)

    override fun remove(item: SchedulePageItem): Boolean = super.remove(item)

    override fun removeAt(index: Int): SchedulePageItem = super.removeAt(index)

    /**
     * Appends through the inherited add, so the new page gets the index equal to the old size.
     */
    fun addPage(item: SchedulePageItem) {
        add(item)
    }
}
