/*
 * A candidate train under a RouteStationModel; clear delegates to that parent, wiping every
 * sibling train too.
 */
package net.torbeza.tripai.struct

class TrainModel(
        val parent: RouteStationModel,
        val trainId: Int,
        val trainType: Int,
        val depTime: Int,
        val destTime: Int,
        val startIndex: Int,
        val endIndex: Int
) {
    val routeModel: RouteModel
        get() = this.parent.routeModel

    fun clear() = parent.clear()
}
