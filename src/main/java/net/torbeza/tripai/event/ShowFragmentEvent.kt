/*
 * Event carrying the integer code of the fragment to show.
 */
package net.torbeza.tripai.event

data class ShowFragmentEvent(val fragmentType: Int)
