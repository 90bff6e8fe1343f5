/*
 * Provides binary searches in three parallel copies for ByteArray, ShortArray and IntArray, each
 * over a half-open slice [left, right). binarySearchUnsigned finds some index of a match by
 * signedToUnsigned order. binarySearchRange widens that hit into the full run of equal elements
 * with searchMinIndex and searchMaxIndex. binarySearchNearest compares the raw signed values
 * instead and, on a miss, reports the smallest greater element it visited. Results are only
 * meaningful when the slice is sorted in the order the chosen search compares by.
 */
package net.torbeza.tripai.utility

import kotlin.collections.lastIndex
import kotlin.ranges.IntRange

import net.torbeza.tripai.struct.signedToUnsigned

/**
 * Searches the half-open range [left, right) for target, comparing elements after
 * signedToUnsigned, so the range must be sorted in that converted order. Returns the index of a
 * match, or -(insertion point + 1) when there is none.
 */
fun ByteArray.binarySearchUnsigned(
    target: Byte,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    // r is an inclusive upper bound, so an empty slice (left == right) skips the loop and returns
    // -(left + 1).
    var r = right - 1
    val unsignedTarget = target.signedToUnsigned()
    while (l <= r) {
        // ushr 1 halves the sum as an unsigned value, so a sum of l + r that wraps past
        // Int.MAX_VALUE still yields the correct midpoint.
        var mid = (l + r) ushr 1
        val unsignedEle = this[mid].signedToUnsigned()

        when {
            unsignedEle < unsignedTarget -> {
                l = ++mid
            }
            unsignedEle > unsignedTarget -> {
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    // When the loop ends, l is the insertion point: for [10, 20, 30] and target 25, mid 1 moves l
    // to 2 and mid 2 moves r to 1, giving -(2 + 1) = -3. The extra one keeps insertion point 0
    // distinct from a match at index 0.
    return -(++l)
}

/**
 * Same algorithm as the ByteArray version, for Short elements compared after signedToUnsigned.
 */
fun ShortArray.binarySearchUnsigned(
    target: Short,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    var r = right - 1
    val unsignedTarget = target.signedToUnsigned()
    while (l <= r) {
        var mid = (l + r) ushr 1
        val unsignedEle = this[mid].signedToUnsigned()

        when {
            unsignedEle < unsignedTarget -> {
                l = ++mid
            }
            unsignedEle > unsignedTarget -> {
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    return -(++l)
}

/**
 * Same algorithm for Int elements; the slice must be sorted by the signedToUnsigned order of each
 * Int.
 */
fun IntArray.binarySearchUnsigned(
    target: Int,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    var r = right - 1
    val unsignedTarget = target.signedToUnsigned()
    while (l <= r) {
        var mid = (l + r) ushr 1
        val unsignedEle = this[mid].signedToUnsigned()

        when {
            unsignedEle < unsignedTarget -> {
                l = ++mid
            }
            unsignedEle > unsignedTarget -> {
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    return -(++l)
}

/**
 * Returns the inclusive range of indices equal to target within [left, right), or null on a miss.
 * The search may land anywhere inside a run of duplicates, so linear scans find the edges: for [1,
 * 2, 2, 2, 3] and target 2, the hit at 2 widens to 1..3.
 */
fun ByteArray.binarySearchRange(
    target: Byte,
    left: Int = 0,
    right: Int = this.size
): IntRange? {
    val idx = binarySearchUnsigned(target, left, right)
    if (idx < 0) return null

    // right - 1 turns the exclusive end into the inclusive bound that searchMaxIndex expects.
    return searchMinIndex(idx, left)..searchMaxIndex(idx, right - 1)
}

/**
 * Same as the ByteArray version, for Short elements.
 */
fun ShortArray.binarySearchRange(
    target: Short,
    left: Int = 0,
    right: Int = this.size
): IntRange? {
    val idx = binarySearchUnsigned(target, left, right)
    if (idx < 0) return null

    return searchMinIndex(idx, left)..searchMaxIndex(idx, right - 1)
}

/**
 * Same as the ByteArray version, for Int elements.
 */
fun IntArray.binarySearchRange(
    target: Int,
    left: Int = 0,
    right: Int = this.size
): IntRange? {
    val idx = binarySearchUnsigned(target, left, right)
    if (idx < 0) return null

    return searchMinIndex(idx, left)..searchMaxIndex(idx, right - 1)
}

/**
 * Returns a matching index; otherwise the smallest greater index seen, which in a sorted slice is
 * the insertion point. For [10, 20, 30] and target 25 it returns 2. Only when every element is
 * smaller does it return -(right + 1). A hit and a nearest result are both non-negative, so
 * callers can't tell them apart by value.
 */
fun ByteArray.binarySearchNearest(
    target: Byte,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    var r = right - 1
    // Int.MAX_VALUE means no greater element has been visited yet, since any real index is
    // smaller.
    var nearestIdx = Int.MAX_VALUE
    while (l <= r) {
        var mid = (l + r) ushr 1

        when {
            this[mid] < target -> {
                l = ++mid
            }
            this[mid] > target -> {
                // Each later greater hit lies further left, so the smallest index seen is kept.
                if (mid < nearestIdx) nearestIdx = mid
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    return if (nearestIdx != Int.MAX_VALUE) nearestIdx
    else -(++l)
}

/**
 * Same as the ByteArray version, for Short elements.
 */
fun ShortArray.binarySearchNearest(
    target: Short,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    var r = right - 1
    var nearestIdx = Int.MAX_VALUE
    while (l <= r) {
        var mid = (l + r) ushr 1

        when {
            this[mid] < target -> {
                l = ++mid
            }
            this[mid] > target -> {
                if (mid < nearestIdx) nearestIdx = mid
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    return if (nearestIdx != Int.MAX_VALUE) nearestIdx
    else -(++l)
}

/**
 * Same as the ByteArray version, for Int elements.
 */
fun IntArray.binarySearchNearest(
    target: Int,
    left: Int = 0,
    right: Int = this.size
): Int {
    var l = left
    var r = right - 1
    var nearestIdx = Int.MAX_VALUE
    while (l <= r) {
        var mid = (l + r) ushr 1

        when {
            this[mid] < target -> {
                l = ++mid
            }
            this[mid] > target -> {
                if (mid < nearestIdx) nearestIdx = mid
                r = --mid
            }
            else -> {
                return mid
            }
        }
    }
    return if (nearestIdx != Int.MAX_VALUE) nearestIdx
    else -(++l)
}

/**
 * Walks left from idx over elements equal to this[idx] and returns the first index of that run,
 * never going below minIndex. For [1, 2, 2, 2, 3] with idx 2 it steps down to 0, finds 1 there,
 * and returns 1.
 */
fun ByteArray.searchMinIndex(
    idx: Int, minIndex: Int = 0
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor >= minIndex) {
        if (this[cursor] == ele) {
            // Stops at the bound rather than reading before it, so a run that reaches minIndex
            // returns minIndex.
            if (cursor == minIndex) return minIndex
            cursor--
        } else {
            return ++cursor
        }
    }
    // Reached only when idx already starts below minIndex.
    return minIndex
}

fun ShortArray.searchMinIndex(
    idx: Int, minIndex: Int = 0
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor >= minIndex) {
        if (this[cursor] == ele) {
            if (cursor == minIndex) return minIndex
            cursor--
        } else {
            return ++cursor
        }
    }
    return minIndex
}

fun IntArray.searchMinIndex(
    idx: Int, minIndex: Int = 0
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor >= minIndex) {
        if (this[cursor] == ele) {
            if (cursor == minIndex) return minIndex
            cursor--
        } else {
            return ++cursor
        }
    }
    return minIndex
}

/**
 * Mirror of searchMinIndex: walks right up to the inclusive maxIndex and returns the last index of
 * the run equal to this[idx].
 */
fun ByteArray.searchMaxIndex(
    idx: Int,
    maxIndex: Int = this.lastIndex
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor <= maxIndex) {
        if (this[cursor] == ele) {
            if (cursor == maxIndex) return maxIndex
            cursor++
        } else {
            return --cursor
        }
    }
    // Reached only when idx already starts above maxIndex.
    return maxIndex
}

fun ShortArray.searchMaxIndex(
    idx: Int,
    maxIndex: Int = this.lastIndex
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor <= maxIndex) {
        if (this[cursor] == ele) {
            if (cursor == maxIndex) return maxIndex
            cursor++
        } else {
            return --cursor
        }
    }
    return maxIndex
}

fun IntArray.searchMaxIndex(
    idx: Int,
    maxIndex: Int = this.lastIndex
): Int {
    var cursor = idx
    val ele = this[cursor]
    while (cursor <= maxIndex) {
        if (this[cursor] == ele) {
            if (cursor == maxIndex) return maxIndex
            cursor++
        } else {
            return --cursor
        }
    }
    return maxIndex
}
