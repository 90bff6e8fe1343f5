/*
 * A listener gets a changed schedule page view here, along with a type code.
 */
package net.torbeza.tripai.contact

import android.view.View

interface ScheduleRecyclerContract {
    fun onScheduleRecyclerChanged(pageView: View, type: Int)
}
