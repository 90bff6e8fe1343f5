/*
 * Gives SparseSetArray unordered HashSet buckets, one created per new key.
 */
package net.torbeza.tripai.utility

import java.util.HashSet

@Suppress("unused")
class SparseHashSetArray<E> : SparseSetArray<E>() {
    override fun createElement(): HashSet<E> {
        return HashSet()
    }
}
