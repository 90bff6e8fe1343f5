/*
 * A two-pane menu view. The constructor inflates the layout and binds a category list and a
 * sub-item list to adapters built from this class's own ArrayLists. Callers add categories with
 * addMenuCategoryItem and then call informFinishedItemAdd, because adding alone does not notify
 * the category adapter. Clicking a category that has sub-items swaps its sub-items into the second
 * list.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import net.torbeza.tripai.R
import net.torbeza.tripai.adapter.MenuCategoryAdapter
import net.torbeza.tripai.adapter.MenuSubItemAdapter
import net.torbeza.tripai.viewModel.MenuCategoryItem
import net.torbeza.tripai.viewModel.SelectItem

class CustomMainMenu : LinearLayout{

    /**
     * These lists are handed to the adapters in the constructor and afterwards only changed in
     * place, never replaced.
     */
    private val categoryItemList = ArrayList<MenuCategoryItem>()
    private val subItemList = ArrayList<SelectItem>()

    val view: View
    private val categoryRecyclerView: RecyclerView
    private val subItemRecyclerView: RecyclerView
    constructor(context: Context): this(context,null,0)

    constructor(context: Context, attrs: AttributeSet?) :this(context,attrs,0){
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.activity_metro_menu, this)

        categoryRecyclerView = view.findViewById(R.id.menu_category_list)
        categoryRecyclerView.adapter = MenuCategoryAdapter(categoryItemList)

        subItemRecyclerView = view.findViewById(R.id.menu_sub_item_list)
        subItemRecyclerView.adapter = MenuSubItemAdapter(subItemList)

        view.setOnClickListener {

        }


    }

    fun addMenuCategoryItem(item: MenuCategoryItem) {
        categoryItemList.add(item)
        if (item.hasSubItem()) {
            // The click clears the sub-item list and then fills it, so only the last clicked
            // category's sub-items remain. Categories without sub-items get no listener here.
            item.setOnClickListener(OnClickListener {
                subItemList.clear()
                subItemList.addAll(item.getSubItemList())

                subItemRecyclerView.adapter!!.notifyDataSetChanged()
            })
        }
    }

    fun informFinishedItemAdd() {
        categoryRecyclerView.adapter!!.notifyDataSetChanged()
    }
}
