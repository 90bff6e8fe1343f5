/*
 * Event for finished data loading, with a flag for whether the locale changed.
 */
package net.torbeza.tripai.event

class DataLoadCompleteEvent(val isLocaleChanged: Boolean = false)
