/*
 * Holds an hour and minute pair as a mutable data class with value equality.
 */
package net.torbeza.tripai.event

data class TimePickerEvent (
  var hour: Int,
  var minute: Int
)
