/*
 * TripaiException that passes the caller's message through unchanged.
 */
package net.torbeza.tripai.struct

class LogicalException(msg: String) : TripaiException(msg)
