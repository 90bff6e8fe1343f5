/*
 * Callbacks for metro search: a station or path is picked, the data changes, or a favorite is
 * removed.
 */
package net.torbeza.tripai.contact

interface NewMetroSearchContact {
    fun stationSelected(stationId: Int, type: Int)

    fun pathSelected(startStationId: Int, endStationId: Int)

    fun metroSearchDataChanged()

    fun favoriteDataDelete(stationId: Int)
}
