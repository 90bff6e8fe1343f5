/*
 * Gives SparseSetArray LinkedHashSet buckets, so each key's values iterate in first-insertion
 * order.
 */
package net.torbeza.tripai.utility

import java.util.HashSet
import java.util.LinkedHashSet

@Suppress("unused")
class SparseLinkedHashSetArray<E> : SparseSetArray<E>() {
    override fun createElement(): HashSet<E> {
        return LinkedHashSet()
    }
}
