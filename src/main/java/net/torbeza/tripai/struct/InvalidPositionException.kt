/*
 * Error for an unaccepted position; the message includes the value.
 */
package net.torbeza.tripai.struct

class InvalidPositionException(position: Int) : TripaiException("Invalid position : $position")
