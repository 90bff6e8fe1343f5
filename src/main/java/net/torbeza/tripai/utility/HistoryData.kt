package net.torbeza.tripai.utility

/**
 * Equality compares all three fields, so entries differing only in type are distinct.
 */
data class HistoryData(
    val column1: Int,
    val column2: Int,
    val type: String
)
