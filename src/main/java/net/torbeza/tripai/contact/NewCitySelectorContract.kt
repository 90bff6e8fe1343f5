/*
 * A city selector calls this with the view of the item that was picked.
 */
package net.torbeza.tripai.contact

import android.view.View

interface NewCitySelectorContract {
    fun onItemSelected(view: View)
}
