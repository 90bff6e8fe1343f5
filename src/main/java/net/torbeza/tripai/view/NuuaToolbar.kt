/*
 * Hosts six toolbar LinearLayouts from one inflated layout and shows one at a time through
 * changeToolbar. They are kept in a list whose positions match the TOOLBAR_ constants. Cancel
 * clicks and mode switches go to an optional NuuaToolbarContract, tagged with the toolbar type
 * involved. Accessors read or write text inside the schedule, path and departure/destination
 * toolbars, hiding cancel or clear icons when the text is blank.
 */
package net.torbeza.tripai.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import net.torbeza.tripai.R
import net.torbeza.tripai.contact.NuuaToolbarContract

class NuuaToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These values work as list indices only because init adds the toolbars in exactly this order,
     * metro at 0 through depDest at 5; a new toolbar needs both a constant and an add call in
     * matching order.
     */
    companion object {
        const val TOOLBAR_METRO = 0
        const val TOOLBAR_SEARCH = 1
        const val TOOLBAR_PATH_LIST = 2
        const val TOOLBAR_PATH_DETAIL = 3
        const val TOOLBAR_SCHEDULE = 4
        const val TOOLBAR_DEP_DEST = 5
    }

    private val metroToolbar: LinearLayout
    private val searchToolbar: LinearLayout
    private val pathListToolbar: LinearLayout
    private val pathDetailToolbar: LinearLayout
    private val scheduleToolbar: LinearLayout
    private val depDestToolbar: LinearLayout

    private val toolbarList = arrayListOf<LinearLayout>()
    var toolbarContract: NuuaToolbarContract? = null

    /**
     * Starts at TOOLBAR_METRO, so a first changeToolbar(TOOLBAR_METRO) does nothing: it neither
     * touches visibility nor notifies the contract.
     */
    var currentToolbar = TOOLBAR_METRO
        private set

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.nuua_root_toolbar_view, this)

        metroToolbar = view.findViewById(R.id.metro_toolbar)
        toolbarList.add(metroToolbar)

        searchToolbar = view.findViewById(R.id.search_toolbar)
        // Several toolbars contain views with the same ids (ivCancel, tvToolbarTitle), so each
        // lookup is scoped to one toolbar's subtree to reach its own copy.
        searchToolbar.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            onBackPressButtonClick(it)
        }
        searchToolbar.findViewById<EditText>(R.id.toolbar_search_editText).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // isBlank also covers whitespace-only text, so typing only spaces keeps the clear
                // icon hidden.
                if (s == null || s.isBlank()) {
                    searchToolbar.findViewById<ImageView>(R.id.toolbar_search_clear).visibility = View.GONE
                } else {
                    searchToolbar.findViewById<ImageView>(R.id.toolbar_search_clear).visibility = View.VISIBLE
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        })
        toolbarList.add(searchToolbar)

        pathListToolbar = view.findViewById(R.id.path_list_toolbar)
        pathListToolbar.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            onBackPressButtonClick(it)
        }
        toolbarList.add(pathListToolbar)

        pathDetailToolbar = view.findViewById(R.id.path_detail_toolbar)
        pathDetailToolbar.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            onBackPressButtonClick(it)
        }
        toolbarList.add(pathDetailToolbar)

        scheduleToolbar = view.findViewById(R.id.schedule_toolbar)
        scheduleToolbar.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            onBackPressButtonClick(it)
        }
        toolbarList.add(scheduleToolbar)

        depDestToolbar = view.findViewById(R.id.dep_dest_toolbar)
        toolbarList.add(depDestToolbar)
    }

    /**
     * Returns the raw layout for callers to customise; an index outside 0..5 throws
     * IndexOutOfBoundsException.
     */
    fun getToolbar(toolbarType: Int): LinearLayout {
        return toolbarList[toolbarType]
    }

    fun changeToolbar(toolbarType: Int) {
        if (currentToolbar != toolbarType) {
            // The leave callback gets the old type before any visibility changes; e.g. switching
            // from 1 to 5 sends onLeavedToolbar(1), then onChangedToolbar(5, depDestToolbar).
            toolbarContract?.onLeavedToolbar(currentToolbar)
            for (toolbar in toolbarList) {
                toolbar.visibility = View.GONE
            }
            toolbarList[toolbarType].visibility = View.VISIBLE
            currentToolbar = toolbarType

            toolbarContract?.onChangedToolbar(currentToolbar, toolbarList[currentToolbar])
        }
    }

    fun getDepText(): CharSequence {
        return depDestToolbar.findViewById<TextView>(R.id.toolbar_depDest_depTextView).text
    }

    fun getDestText(): CharSequence {
        return depDestToolbar.findViewById<TextView>(R.id.toolbar_depDest_destTextView).text
    }

    fun setScheduleStationName(name: String) {
        scheduleToolbar.findViewById<TextView>(R.id.tvScheduleStationName).text = name
    }

    /**
     * Both path toolbars hold a tvToolbarTitle, so one call titles both.
     */
    fun setTvToolbarTitleText(text: String) {
        pathDetailToolbar.findViewById<TextView>(R.id.tvToolbarTitle).text = text
        pathListToolbar.findViewById<TextView>(R.id.tvToolbarTitle).text = text
    }

    /**
     * The cancel icon appears only for non-blank text; passing null also empties the text view.
     */
    fun setDepText(text : String?) {
        depDestToolbar.findViewById<TextView>(R.id.toolbar_depDest_depTextView).text = text
        depDestToolbar.findViewById<ImageView>(R.id.toolbar_depDest_depCancelButton).visibility =
            if (text == null || text.isBlank()) GONE else VISIBLE
    }

    fun setDestText(text : String?) {
        depDestToolbar.findViewById<TextView>(R.id.toolbar_depDest_destTextView).text = text
        depDestToolbar.findViewById<ImageView>(R.id.toolbar_depDest_destCancelButton).visibility =
            if (text == null || text.isBlank()) GONE else VISIBLE
    }

    /**
     * Shared by every cancel icon; it reports currentToolbar rather than which icon was pressed,
     * leaving the contract to decide what back means in each mode.
     */
    fun onBackPressButtonClick(v: View) {
        toolbarContract?.onBackPressClick(currentToolbar)
    }
}
