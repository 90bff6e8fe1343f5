package net.torbeza.tripai.activity

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath

class NewLogic {

    fun setTaiwanFare(path: PublicPath) {
        // TODO: TAiwan metro only. Need modified for other city.

        var boardFrom = -1
        var taipeiLine = -1
        var fareListId = 0
        for (i in 0 until path.lineIdList.size) {
            // Pads with -1 so fareList has a slot per segment.
            if (path.fareList.size < i + 1) {
                path.fareList.add(-1)
            }
            // -1 means no open fare run, so this segment's first station and fare id start one,
            // kept until the fare is settled.
            if (boardFrom == -1) {
                if (i == 0) {
                    boardFrom = path.stationIdList[0]
                    taipeiLine = path.fareIdList[0]
                } else {
                    boardFrom = path.stationIdList[path.transferList[i - 1]]
                    taipeiLine = path.fareIdList[path.transferList[i - 1]]
                }

            }
            // Segment i ends one station before the next transfer index, or at the path's last
            // station when none follows.
            val tAliMax: Int = if (path.transferList.size <= i) {
                path.stationIdList[path.stationIdList.size - 1]
            } else {
                path.stationIdList[path.transferList[i] - 1]
            }
            // The fare is settled at the end of a line 6 or 7 segment, before boarding
            // such a segment, and at the last segment of the path.
            when (path.lineIdList[i]) {
                6, 7 -> {
                    path.fareList[fareListId] =
                        MetroDataStorage.metroFareStation.searchFare(taipeiLine, boardFrom, tAliMax)
                    if (i < path.lineIdList.size) {
                        // The appended 0 is the slot the next settled fare fills.
                        path.fareList.add(0)
                        fareListId = path.fareList.lastIndex
                    }
                    boardFrom = -1
                    continue
                }

            }
            if (i + 1 >= path.lineIdList.size || path.lineIdList[i + 1] == 6 || path.lineIdList[i + 1] == 7) {
                path.fareList[fareListId] =
                    MetroDataStorage.metroFareStation.searchFare(taipeiLine, boardFrom, tAliMax)
                if (i < path.lineIdList.size) {
                    path.fareList.add(0)
                    fareListId = path.fareList.lastIndex
                }
                boardFrom = -1
                continue
            }
        }

    }

}
