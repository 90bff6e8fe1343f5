/*
 * Holds one menu category: an image, a text, an action id, an optional list of SelectItem entries
 * and a click listener that can be replaced after construction.
 */
package net.torbeza.tripai.viewModel

import android.view.View

data class MenuCategoryItem @JvmOverloads constructor(val categoryImg: Int, val categoryText: String, val actionId: Int,
                            private val subItemList: ArrayList<SelectItem>  = ArrayList(),
                            var listener: View.OnClickListener = View.OnClickListener { }
    )
{
    fun hasSubItem(): Boolean
    {
        return this.subItemList.size > 0
    }

    fun setOnClickListener(listener: View.OnClickListener)
    {
        this.listener = listener
    }

    // Returns the stored list itself, so a caller's additions or removals change what hasSubItem
    // reports.
    fun getSubItemList(): ArrayList<SelectItem>
    {
        return this.subItemList
    }
}
