/*
 * Error for an unaccepted language type; the message includes the value.
 */
package net.torbeza.tripai.struct

class InvalidLangTypeException(langType: Int) : TripaiException("Invalid lang type : $langType")
