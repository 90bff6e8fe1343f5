/*
 * Event holding the confirmed hour and minute. Both fields remain mutable.
 */
package net.torbeza.tripai.event

data class TimePickerConfirmEvent(var hour: Int, var minute: Int)
