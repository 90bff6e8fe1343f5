/*
 * Forwards a click to the summary data's optional listener and does nothing when that listener is
 * null.
 */
package net.torbeza.tripai.adapter

import android.view.View

internal class NewMetroPathAdapterBindClickListener(
    private val data: NewMetroPathAdapter.SummaryData,
    private val timeText :String,
    private val totalTimeText : String,
    private val fareText : String,
    private val bottomMargin: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        data.listener?.invoke()
    }

}
