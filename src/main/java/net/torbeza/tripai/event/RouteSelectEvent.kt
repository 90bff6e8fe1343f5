/*
 * Event for a chosen route, carrying its list position, the path and the detail rows.
 */
package net.torbeza.tripai.event

import net.torbeza.tripai.adapter.NewMetroPathAdapter
import net.torbeza.tripai.struct.PublicPath

data class RouteSelectEvent(val position: Int, val path: PublicPath, val detailDataList: ArrayList<NewMetroPathAdapter.PathData>) {
}
