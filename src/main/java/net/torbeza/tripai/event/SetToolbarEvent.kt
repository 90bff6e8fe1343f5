/*
 * Event carrying the integer code of the toolbar to set.
 */
package net.torbeza.tripai.event

data class SetToolbarEvent(val toolbarType: Int)
