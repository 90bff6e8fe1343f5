package net.torbeza.tripai.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.torbeza.tripai.utility.ActionLogger
import net.torbeza.tripai.view.MenuCategory
import net.torbeza.tripai.viewModel.MenuCategoryItem

class MenuCategoryAdapter(private val itemList: ArrayList<MenuCategoryItem>) :
    RecyclerView.Adapter<MenuCategoryAdapter.ViewHolder>() {
    private var lastSelectCategoryView: MenuCategory? = null
    private var selectedCategoryItem: MenuCategoryItem? = null

    class ViewHolder(itemView: MenuCategory) : RecyclerView.ViewHolder(itemView) {
        private val customView: MenuCategory = itemView

        fun getItemView(): MenuCategory {
            return customView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val customView =
            MenuCategory(parent.context)
        // Deferred with post so the parent has been measured; before layout its width and height
        // can still be 0. A 900px-tall parent gives rows 90px tall.
        customView.post {
            // 부모의 실제 너비를 자식의 너비로 설정
            customView.layoutParams.width = parent.width
            customView.layoutParams.height = parent.height / 10
            customView.requestLayout()
        }
        return ViewHolder(customView)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        val itemView = holder.getItemView()
        itemView.setCategoryImg(item.categoryImg)
        itemView.setCategoryText(item.categoryText)
        if (item.hasSubItem())
            itemView.setIsParentCategory()

        itemView.setOnClickListener {
            ActionLogger.action(item.actionId)
            onCategoryClicked(itemView, item)
        }

        // A recycled view shows the highlight only for the selected category, and is the selection
        // only while it shows that category.
        if (item == selectedCategoryItem) lastSelectCategoryView = itemView
        else if (lastSelectCategoryView == itemView) lastSelectCategoryView = null
        itemView.focusAlive = item == selectedCategoryItem

        // Binding row 0 selects it as if clicked, but without logging an action, while no category
        // has been selected yet.
        if (position == 0 && selectedCategoryItem == null) {
            onCategoryClicked(itemView, item)
        }
    }

    internal fun onCategoryClicked(category: MenuCategory, categoryItem: MenuCategoryItem) {
        // The listener fires unless this same view is already the selection. Views that are not
        // categories never become the selection, so their listener fires on every click.
        if (lastSelectCategoryView != category)
            categoryItem.listener.onClick(null)

        // Only category views take the highlight; other clicks leave the previous highlight in
        // place.
        if (category.isCategory) {
            // 현재 선택된 아이템 언포커스
            lastSelectCategoryView?.apply {
                focusAlive = false
            }

            // 클릭된 아이템 포커스
            category.focusAlive = true

            lastSelectCategoryView = category
            selectedCategoryItem = categoryItem
        }
    }

}
