/*
 * Shows a list of SelectItem rows as MainMenuSubItemView rows and highlights the one whose tag
 * matches the language or map type currently held in MetroDataStorage. Each bind sets the texts
 * and tag, clears any old highlight and then checks the tag against the stored value. A click runs
 * the item's own listener and then moves the highlight. lastSelectItemView is the one view that
 * itemViewSetFocus un-highlights before it highlights the next, so there is one tracked selection
 * at a time.
 */
package net.torbeza.tripai.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.toPx
import net.torbeza.tripai.view.MainMenuSubItemView
import net.torbeza.tripai.viewModel.LangType
import net.torbeza.tripai.viewModel.MapType
import net.torbeza.tripai.viewModel.SelectItem

class MenuSubItemAdapter(private val itemList: ArrayList<SelectItem>) :
    RecyclerView.Adapter<MenuSubItemAdapter.ViewHolder>() {
    /**
     * This is null until the first highlight. A recycled view can still be held here after it is
     * bound to another item.
     */
    private var lastSelectItemView: MainMenuSubItemView? = null


    class ViewHolder(view: MainMenuSubItemView) : RecyclerView.ViewHolder(view) {
        private val menuSubItemView: MainMenuSubItemView = view

        fun getItemView(): MainMenuSubItemView {
            return menuSubItemView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val menuSubItemView =
            MainMenuSubItemView(parent.context)
        // All rows share the fixed height from 70.toPx() and fill the parent's width.
        val itemHeight = 70.toPx()
        menuSubItemView.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)

        return ViewHolder(menuSubItemView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        val itemView = holder.getItemView()
        itemView.text = item.mainText
        itemView.subText = item.subText
        itemView.tag = item.tag

        // 현재 선택된 아이템인지 확인하고 포커스 설정
        // A recycled row drops the highlight it had for its earlier item.
        itemView.focusAlive = false
        // Every tag must be a LangType or a MapType. Any other type throws while binding, so the
        // list cannot mix in other tag kinds.
        when(val tag = itemView.tag) {
            is LangType -> if(tag.getData() == MetroDataStorage.langType) itemViewSetFocus(itemView)
            is MapType -> if(tag.getData() == MetroDataStorage.mapType) itemViewSetFocus(itemView)
            else -> throw Exception("알 수 없는 형식입니다. data : ${itemView.tag}, dataType : ${itemView.tag.javaClass}")
        }

        // 클릭 리스너 설정
        itemView.setOnClickListener { view ->
            item.listener.onClick(view)
            // The highlight follows the click whether or not the listener changed
            // MetroDataStorage.
            itemViewSetFocus(itemView)
        }
    }

    /**
     * Clearing the previous view first keeps a single highlighted row among the rows this adapter
     * tracks.
     */
    internal fun itemViewSetFocus(itemView: MainMenuSubItemView) {
        // 현재 선택된 아이템 언포커스
        lastSelectItemView?.apply {
            focusAlive = false
        }
        // 클릭된 아이템 포커스
        itemView.focusAlive = true
        // 마지막 선택된 아이템을 갱신
        lastSelectItemView = itemView
    }

}
