/*
 * Empty marker event for a finished selection. It holds no data.
 */
package net.torbeza.tripai.event

class SelectFinishedEvent
