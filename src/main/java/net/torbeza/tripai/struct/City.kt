/*
 * Pairs a city's language type number with its asset file base name.
 */
package net.torbeza.tripai.struct

class City(val langType: Int, val fileName: String) {
}
