/*
 * Error for an unaccepted map type; the message includes the value.
 */
package net.torbeza.tripai.struct

class InvalidMapTypeException(mapType: Int) : TripaiException("Invalid map type : $mapType")
