/*
 * Event carrying a list of public paths and a time, both defaulted.
 */
package net.torbeza.tripai.event

import net.torbeza.tripai.struct.PublicPath

data class AdapterSetEvent @JvmOverloads constructor(val dataList: ArrayList<PublicPath> = ArrayList(), val time: Int = 0)
