/*
 * Error for an unaccepted view type; the message includes the value.
 */
package net.torbeza.tripai.struct

class InvalidViewTypeException(viewType: Int) : TripaiException("Invalid view type : $viewType")
