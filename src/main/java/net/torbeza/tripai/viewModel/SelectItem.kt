/*
 * Holds one selectable row's texts, an arbitrary tag and its click listener.
 */
package net.torbeza.tripai.viewModel

import android.view.View

class SelectItem(val mainText: String, val subText: String?, val tag: Any, val listener: View.OnClickListener)
{

}
