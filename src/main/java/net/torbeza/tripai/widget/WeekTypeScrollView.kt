/*
 * Shows a horizontal row of week-type choices for a schedule page and keeps one of them checked.
 * addWeekType labels an entry according to MetroDataStorage.mapType and appends its radio button,
 * week type and text view to three parallel lists at the same index. Tapping an entry runs
 * onClickRadioButton, which logs a changed selection and then has changeRadioButtonState check the
 * entry, pass its week type to pageAdapter and refresh adapter. pageAdapter must be set before any
 * tap or setFirstWeekTypeChecked, or they throw NullPointerException.
 */
package net.torbeza.tripai.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import net.torbeza.tripai.R
import net.torbeza.tripai.adapter.SchedulePageAdapter
import net.torbeza.tripai.departFromSVG.SVGManager
import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.utility.ActionLogger
import net.torbeza.tripai.utility.toPx
import net.torbeza.tripai.viewModel.MapType

class WeekTypeScrollView : HorizontalScrollView
{
    constructor(context: Context) : super(context)
    {
        // A HorizontalScrollView hosts a single child, so every entry goes into this horizontal
        // container.
        this.container = LinearLayout(context)
        this.container.orientation = LinearLayout.HORIZONTAL
        this.container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        this.addView(this.container)

        this.container.setBackgroundColor(Color.WHITE)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    {
        this.container = LinearLayout(context)
        this.container.orientation = LinearLayout.HORIZONTAL
        this.container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        this.addView(this.container)

        this.container.setBackgroundColor(Color.WHITE)
    }

    private val container : LinearLayout
    var adapter : SchedulePageAdapter.RecyclerViewAdapter? = null
    var radioButtonArray : ArrayList<RadioButton> = arrayListOf()
    var weekTypeArray : ArrayList<Int> = arrayListOf()
    var textViewArray : ArrayList<TextView> = arrayListOf()
    var pageAdapter : SchedulePageAdapter? = null
    // Pager position whose title is parsed as the date for the logged selection.
    var position : Int = 0

    fun addWeekType(view : View, weekType : Int)
    {
        val res: Resources = SVGManager.res

        val tempText : TextView = view.findViewById(R.id.temp_textView)

        // Taipei has its own set of week type labels
        val text: String= when(MetroDataStorage.mapType)
        {
            // This is compared with the map's ordinal, not its getData code. Taipei labels week
            // types 1 to 4, other maps label 1 to 3, and any other value gets an empty label.
            MapType.TaipeiMap.ordinal -> when(weekType)
            {
                1 -> res.getString(R.string.m0514)
                2 -> res.getString(R.string.m0515)
                3 -> res.getString(R.string.m0517)
                4 -> res.getString(R.string.m0518)
                else -> ""
            }
            else -> when(weekType)
            {
                1 -> res.getString(R.string.m0516)
                2 -> res.getString(R.string.m0517)
                3 -> res.getString(R.string.m0518)
                else -> ""
            }
        }

        tempText.setText(text)

        val radioButton : RadioButton = view.findViewById(R.id.radioButton)
        // Same id as tempText, so this is the label already set above.
        val textView : TextView = view.findViewById(R.id.temp_textView)

        // Touches go to the whole entry's listener instead of the radio button.
        radioButton.isClickable = false
        view.setOnClickListener { onClickRadioButton(it) }

        // All three lists grow together, so one index names the same entry in each.
        this.radioButtonArray.add(radioButton)
        this.weekTypeArray.add(weekType)
        this.textViewArray.add(textView)

        val layoutParams : LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.setMargins(0,0, 20.toPx(), 0)
        layoutParams.gravity= Gravity.CENTER

        view.layoutParams = layoutParams
        view.setBackgroundColor(Color.WHITE)

        this.container.addView(view)
    }

    private fun onClickRadioButton(view: View)
    {
        val index = this.radioButtonArray.indexOf(view.findViewById<AppCompatRadioButton>(R.id.radioButton))

        // Logs only when the tapped week type differs from the adapter's current one; the checked
        // state below is updated either way.
        if (this.pageAdapter?.currentWeekTypeData != this.weekTypeArray.get(index))
        {
            val dateString = pageAdapter?.getPagerItem(this.position)?.title.toString()

            // Throws NumberFormatException if the page title is not a whole number.
            val date = dateString.toInt()

            // On the Daegu map, week type 3 is logged as 2: tapping a type-3 entry logs 2, while
            // other values pass through unchanged.
            val weekTypeData: Int =
                if(MetroDataStorage.mapType == MapType.DaeguMap.ordinal && this.weekTypeArray.get(index) == 3)
                {
                    2
                }
                else
                {
                    this.weekTypeArray.get(index)
                }

            // Log the week type selection
            ActionLogger.action(240, this.pageAdapter?.stationId ?: 0, weekTypeData, date, 1)
        }

        changeRadioButtonState(index)
    }

    fun changeRadioButtonState(position: Int)
    {
        // currentWeekTypeSchedule is one-based and position is zero-based, so schedule 2 matches
        // position 1; re-selecting the current entry changes nothing.
        if((this.pageAdapter ?:  throw NullPointerException()).currentWeekTypeSchedule - 1 != position)
        {
            // Clearing first leaves exactly the new entry checked and dark.
            this.clearRadioButtonState()

            this.radioButtonArray[position].isChecked = true
            this.textViewArray[position].setTextColor(Color.parseColor("#26282B"))

            if (this.pageAdapter != null)
                this.pageAdapter!!.setWeekTypeSchedule(this.weekTypeArray[position])

            // Refreshed after the new week type is set, so the list is rebuilt from it.
            if (this.adapter != null)
                this.adapter!!.setRecyclerViewAdapterItemList()
        }
    }

    // Returns true as soon as any button is checked, and false for an empty row.
    private fun checkRadioButtonState(): Boolean
    {
        for (radioButton in this.radioButtonArray)
        {
            if (radioButton.isChecked)
                return true
        }

        return false
    }

    private fun clearRadioButtonState()
    {
        for ((index, radioButton) in this.radioButtonArray.withIndex())
        {
            radioButton.isChecked = false
            this.textViewArray[index].setTextColor(Color.parseColor("#72787F"))
        }
    }

    // Checks the entry for the adapter's current schedule without clearing others or notifying
    // adapters; an index past the last entry is skipped.
    fun setFirstWeekTypeChecked()
    {
        val index = (this.pageAdapter ?: throw NullPointerException()).currentWeekTypeSchedule - 1
        if (index < this.radioButtonArray.size)
        {
            this.radioButtonArray[index].isChecked = true
            this.textViewArray[index].setTextColor(Color.parseColor("#26282B"))
        }
    }

    // Clears all three lists along with the views, so new entries start again at index 0; position
    // and both adapters are kept.
    fun cleanAll()
    {
        this.radioButtonArray.clear()
        this.container.removeAllViews()

        println("radioButtonArray size : ${this.radioButtonArray.size}")

        this.weekTypeArray.clear()
        this.textViewArray.clear()
    }
}
