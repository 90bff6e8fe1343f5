/*
 * Maps int keys to sets of values on Android's SparseArray. putElement creates a key's bucket
 * through the subclass's createElement on first use, and containsElement returns false for absent
 * keys.
 */
package net.torbeza.tripai.utility

import android.util.SparseArray
import java.util.HashSet

abstract class SparseSetArray<E> : SparseArray<HashSet<E>>() {

    fun putElement(key: Int, value: E) {
        var element = get(key, null)
        if (null == element) {
            element = createElement()
            put(key, element)
        }

        element!!.add(value)
    }

    fun containsElement(key: Int, value: E): Boolean {
        val element = get(key, null)
        return null != element && element.contains(value)
    }

    abstract fun createElement(): HashSet<E>

}
