/*
 * Callbacks for a toolbar back press, a switch to a new toolbar view, and leaving a toolbar.
 */
package net.torbeza.tripai.contact

import android.view.View

interface NuuaToolbarContract {
    fun onBackPressClick(toolbarType: Int)
    fun onChangedToolbar(currentToolbar: Int, toolbarView: View)
    fun onLeavedToolbar(leaveType: Int)
}
