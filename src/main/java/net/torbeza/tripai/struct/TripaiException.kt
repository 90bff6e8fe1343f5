/*
 * Unchecked, open exception carrying only a message, which subclasses can extend.
 */
package net.torbeza.tripai.struct

open class TripaiException(msg: String) : RuntimeException(msg)
