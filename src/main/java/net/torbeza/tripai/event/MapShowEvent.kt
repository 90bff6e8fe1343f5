/*
 * Event that says whether the map should be shown or hidden.
 */
package net.torbeza.tripai.event

data class MapShowEvent(val show: Boolean)
