/*
 * Map scroll event carrying an index and the text that goes with it.
 */
package net.torbeza.tripai.event

data class MapScrollEvent(val idx: Int, val text: String)
