/*
 * Shows city choices as CustomSelectItem rows, each one-eleventh of the screen height, and tracks
 * one selection by the item's Int tag. Every view that is created is kept in customSelectItemList,
 * so a click can clear the highlight on all of them before it highlights the clicked row.
 * selectedTag remembers the clicked tag, so rebinding restores the highlight on whichever view
 * later shows that item. A click runs the item's own listener first and then notifies the
 * contract.
 */
package net.torbeza.tripai.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.torbeza.tripai.contact.NewCitySelectorContract
import net.torbeza.tripai.view.CustomSelectItem

class NewCitySelectorAdapter(private val itemList: ArrayList<Item>, internal val contract: NewCitySelectorContract) :
    RecyclerView.Adapter<NewCitySelectorAdapter.ViewHolder>() {

    /**
     * Views are added here and never removed. This list holds every holder view created, including
     * rows now off screen.
     */
    private val customSelectItemList = ArrayList<CustomSelectItem>()
    /**
     * The value -1 means nothing is selected. Item tags should therefore be distinct and never -1.
     */
    internal var selectedTag = -1

    data class Item(
        var text: String,
        var subText: String?,
        val tag: Int,
        val onClickListener : View.OnClickListener
    )

    class ViewHolder(itemView: CustomSelectItem) : RecyclerView.ViewHolder(itemView) {
        private val customView: CustomSelectItem = itemView

        fun getItemView(): CustomSelectItem {
            return customView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val customSelectItem =
            CustomSelectItem(parent.context)
        customSelectItemList.add(customSelectItem)
        val windowHeight = parent.context.resources.displayMetrics.heightPixels
        // For example, a 2200 px tall screen gives rows of 200 px, because integer division drops
        // any remainder.
        val itemHeight = windowHeight / 11
        customSelectItem.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)

        return ViewHolder(customSelectItem)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        val itemView = holder.getItemView()
        itemView.text = item.text
        itemView.subText = item.subText
        itemView.tag = item.tag
        // 현재 선택된 아이템인지 확인하고 포커스 설정
        itemView.focusAlive = (selectedTag == item.tag)

        // 클릭 리스너 설정
        itemView.setOnClickListener { view ->
            for (selectItem in customSelectItemList) {
                selectItem.focusAlive = false
            }
            itemView.focusAlive = true
            // The cast is safe because the tag was set from item.tag, which is an Int.
            selectedTag = itemView.tag as Int
            item.onClickListener.onClick(view)
            // The contract is notified after the item's listener has run.
            contract.onItemSelected(view)
        }
    }

    /**
     * Reads the views' highlight state, then selectedTag, which still holds a selection whose row
     * has been recycled for another city.
     */
    fun hasSelectedItem() : Boolean {
        for(item in customSelectItemList) {
            if(item.focusAlive)
                return true
        }
        return selectedTag != -1
    }
}
