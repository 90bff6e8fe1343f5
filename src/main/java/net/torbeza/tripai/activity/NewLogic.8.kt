package net.torbeza.tripai.activity

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath
import net.torbeza.tripai.utility.groupIntPair

object NewLogic {

    /**
     * Fills fareIdList with one fare id per section and fareList with one amount per fare paid. An
     * empty fareList means no fare could be found: any exception clears it, and so does a missing
     * station-based fare.
     */
    fun setTokyoFare(publicPath: PublicPath) {
        try {
            // Fare id for every section between transfers
            val fareID = arrayListOf<Int>()
            // The range is inclusive, so this runs transferList.size + 1 times, once per section.
            // lineIdList is indexed per section.
            for (transBetweenCnt in 0..publicPath.transferList.size) {
                // Fare id at the section's start. For the first section, index 0 is used only when
                // fareIdList holds exactly two entries, otherwise index 1. Later sections use the
                // entry just after their transfer index.
                val before =
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(
                        (if (transBetweenCnt == 0) (if (publicPath.fareIdList.size == 2) publicPath.fareIdList[0] else publicPath.fareIdList[1]) else publicPath.fareIdList[publicPath.transferList[transBetweenCnt - 1] + 1]),
                        1
                    )
                // Fare id at the section's end: the last entry for the last section, otherwise the
                // entry just before the next transfer index.
                val after =
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(
                        (if (transBetweenCnt == publicPath.transferList.size) publicPath.fareIdList.last() else publicPath.fareIdList[publicPath.transferList[transBetweenCnt] - 1]),
                        1
                    )
                when (publicPath.lineIdList[transBetweenCnt]) {
                    88, 94, 99, 106 -> if (before == 32 || after == 32) fareID.add(32) else fareID.add(
                        28
                    )
                    87, 91 -> if (before == 28 || after == 28) fareID.add(28) else fareID.add(29)
                    86, 90, 100, 101, 102, 103, 104, 107, 108 -> fareID.add(28)
                    95 -> fareID.add(29)
                    92, 96, 98, 105 -> fareID.add(32)
                    82 -> fareID.add(47)
                    3 -> fareID.add(7)
                    else -> {
                        when {
                            publicPath.lineIdList[transBetweenCnt] != 142 && MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == 12 -> fareID.add(
                                8
                            )
                            MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == 10 -> fareID.add(
                                33
                            )
                            publicPath.fareIdList.contains(99) -> fareID.add(46)
                            publicPath.lineIdList[transBetweenCnt] == 109 -> fareID.add(48)
                            (before == 29) || (after == 29) -> {
                                if (before != after) {
                                    if (before == 29) fareID.add(after) else fareID.add(before)
                                }
                                fareID.add(before)
                            }
                            (before == 28) || (after == 28) -> {
                                // When one end is 28, the id at the other end is used. Equal ends
                                // keep that id.
                                if (before != after) {
                                    if (before == 28) fareID.add(after) else fareID.add(before)
                                } else {
                                    fareID.add(before)
                                }
                            }
                            else -> fareID.add(before)
                        }
                    }
                }
            }
            // Later code reads fareID by section index, so it expects one id per section.
            publicPath.fareIdList = fareID
            val transferStationList = arrayListOf<Int>()
            if (publicPath.transferList.size == 0) {
                for (station in publicPath.stationIdList) {
                    // Each station is tagged with its line for getAdditionalFareWithStations.
                    transferStationList.add(groupIntPair(publicPath.lineIdList.first(), station))
                }
                // Ids of 100 or more are priced by station pair. That fare is final, and no
                // additional fares are added.
                if (fareID[0] >= 100) {
                    publicPath.fareList.add(
                        MetroDataStorage.metroFareStation.searchFare(
                            fareID[0],
                            publicPath.stationIdList.first(),
                            publicPath.stationIdList.last()
                        )
                    )
                    return
                } else {
                    // Same line on both ends because there is only one section. A negative result
                    // means no fixed fare. Zero is accepted here, so a zero fixed fare is returned
                    // as final.
                    val fixPrice = MetroDataStorage.metroFareFixed.searchFare(
                        publicPath.lineIdList.first(),
                        publicPath.stationIdList.first(),
                        publicPath.lineIdList.first(),
                        publicPath.stationIdList.last()
                    )
                    if (fixPrice >= 0) {
                        publicPath.fareList.add(fixPrice)
                        return
                    }
                }
                var distSum = 0
                for (dist in publicPath.distanceList) {
                    distSum += dist
                }
                val compId =
                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList.first())
                // getMinDistance returns (distance, fare id), so searchFare is called with
                // (second, first). The fare for the shortest distance over companies 1 and 2
                // competes with the ridden-distance fare, and the lower one wins. Fare id 29 uses
                // only the shortest distance.
                var price = if ((publicPath.lineIdList[0] == 94) || (publicPath.lineIdList[0] == 104) || (publicPath.lineIdList[0] == 95)) {
                    val minDistTuple = getMinDistance(
                        publicPath.stationIdList.first(),
                        publicPath.stationIdList.last(),
                        intArrayOf(1, 2)
                    )
                    if (fareID.first() != 29) min(
                        MetroDataStorage.metroFareDistance.searchFare(
                            minDistTuple.second,
                            minDistTuple.first
                        ),
                        MetroDataStorage.metroFareDistance.searchFare(
                            fareID.first(),
                            distSum
                        )
                    ) else MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        minDistTuple.first
                    )
                } else if ((publicPath.stationIdList.first() == 1199 && publicPath.stationIdList.last() == 1128) ||
                    (publicPath.stationIdList.first() == 1128 && publicPath.stationIdList.last() == 1199)
                ) {
                    MetroDataStorage.metroFareDistance.searchFare(
                        28, distSum
                    )
                } else if (compId != 10 && compId != 12) {
                    MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        distSum
                    )
                } else {
                    // Companies 10 and 12 are charged by the shortest distance within that
                    // company, not by the ridden distance.
                    MetroDataStorage.metroFareDistance.searchFare(
                        fareID.first(),
                        getMinDistance(
                            publicPath.stationIdList.first(),
                            publicPath.stationIdList.last(),
                            intArrayOf(compId),
                            false
                        ).first
                    )
                }
                // The first value of each pair is an amount added to the single fare.
                for (tl in getAdditionalFareWithStations(transferStationList, publicPath.lineIdList)) {
                    price += tl.first
                }
                publicPath.fareList.add(price + getKeioAdditionalFare(publicPath))
            } else {
                for (transBetweenCnt in 0 until publicPath.transferList.size) {
                    for (forward in publicPath.transferList[transBetweenCnt] until publicPath.distanceList.size) {
                        transferStationList.add(
                            groupIntPair(
                                publicPath.lineIdList[transBetweenCnt],
                                publicPath.stationIdList[forward]
                            )
                        )
                    }
                }
                // The last section runs from the last transfer through the final station.
                for (forward in publicPath.transferList.last() until publicPath.stationIdList.size) {
                    transferStationList.add(
                        groupIntPair(
                            publicPath.lineIdList.last(),
                            publicPath.stationIdList[forward]
                        )
                    )
                }
                // fareIdx is the fareList slot being filled. A new slot is opened only at a
                // transfer that is not in directList, so sections joined by direct running share
                // one fare.
                publicPath.fareList.add(0)
                // The state below belongs to a run of sections charged as one fare: its fare id,
                // entrance station and summed distance. It is reset after each fare is written.
                var fareIdx = 0
                var skipAfterFlag = 0
                var mIsMonorail = false
                var mIsJRPrice = 0
                var mEntranceStationId = 0
                var mFirstSectionDistance = 0
                var isConsiderCompSymbiosis = false
                var isCIJRLine = false
                for (transBetweenCnt in 0..publicPath.transferList.size) {
                    // Keeps fareList at least one entry per section so far, padding with -1.
                    if (publicPath.fareList.size < (transBetweenCnt + 1)) publicPath.fareList.add(-1)
                    // Set when the previous iteration already priced this section together with
                    // its own; this section is skipped once.
                    if (skipAfterFlag != 0) {
                        skipAfterFlag = 0
                        continue
                    }
                    var firstStationIdx =
                        publicPath.getFirstStationIdxFromTransfer(transBetweenCnt)
                    var lastStationIdx =
                        publicPath.getLastStationIdxFromTransfer(transBetweenCnt)
                    // Distance is added before any branch. A section merged into the next one
                    // (continue at 383 or 393) therefore carries its distance forward.
                    mFirstSectionDistance += publicPath.getDistanceByBetweenStations(
                        firstStationIdx,
                        lastStationIdx
                    )
                    // Index of the next section's end, or -2 for the last section. Example:
                    // transferList [3, 7] with 10 stations gives 6 for section 0, 9 for section 1
                    // and -2 for section 2.
                    var nextStartIdx = if (transBetweenCnt + 1 > publicPath.transferList.size)
                        -1 else if (transBetweenCnt + 1 == publicPath.transferList.size)
                        publicPath.stationIdList.size else publicPath.transferList[transBetweenCnt + 1]
                    nextStartIdx -= 1
                    // Station based fare
                    if (fareID[transBetweenCnt] >= 100) {
                        // A station-based fare below zero makes the whole path unpriceable.
                        if (MetroDataStorage.metroFareStation.searchFare(
                                fareID[transBetweenCnt],
                                publicPath.stationIdList[firstStationIdx],
                                publicPath.stationIdList[lastStationIdx]
                            ) < 0
                        ) {
                            publicPath.fareList.clear()
                            return
                        }
                        publicPath.fareList[fareIdx] =
                            MetroDataStorage.metroFareStation.searchFare(
                                fareID[transBetweenCnt],
                                publicPath.stationIdList[firstStationIdx],
                                publicPath.stationIdList[lastStationIdx]
                            )
                        if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                publicPath.transferList[transBetweenCnt]
                            )
                        ) {
                            publicPath.fareList.add(0)
                            fareIdx = publicPath.fareList.lastIndex
                        }
                        mIsJRPrice = 0
                        isCIJRLine = false
                        isConsiderCompSymbiosis = false
                        mFirstSectionDistance = 0
                        mEntranceStationId = 0
                        continue
                    }
                    // Sections between stations 1199 and 1128 use fare 28 by distance
                    val flagFareIDFares = mEntranceStationId == 1199 ||
                            (publicPath.stationIdList[firstStationIdx] == 1199 && publicPath.stationIdList[lastStationIdx] == 1128) ||
                            ((mEntranceStationId == 1128 || publicPath.stationIdList[firstStationIdx] == 1128) && publicPath.stationIdList[lastStationIdx] == 1199)
                    if (flagFareIDFares) {
                        // An adjacent section of company 1 or 2 is repriced at fare id 28 together
                        // with this one, overwriting its earlier entry.
                        if (transBetweenCnt > 0 && (MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt - 1]) == 1 || MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt - 1]
                            ) == 2)
                        ) {
                            if (publicPath.directList.contains(firstStationIdx)) {
                                publicPath.fareList[fareIdx] =
                                    MetroDataStorage.metroFareDistance.searchFare(
                                        28,
                                        publicPath.getDistanceByBetweenStations(
                                            publicPath.getFirstStationIdxFromTransfer(fareIdx),
                                            lastStationIdx
                                        )
                                    )
                            } else {
                                publicPath.fareList[transBetweenCnt - 1] =
                                    MetroDataStorage.metroFareDistance.searchFare(
                                        28,
                                        publicPath.getDistanceByBetweenStations(
                                            publicPath.getFirstStationIdxFromTransfer(transBetweenCnt - 1),
                                            lastStationIdx
                                        )
                                    )
                            }
                        } else if (transBetweenCnt < publicPath.transferList.size && (MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt + 1]
                            ) == 1 || MetroDataStorage.metroLine.getCompIdx(
                                publicPath.lineIdList[transBetweenCnt + 1]
                            ) == 2)
                        ) {
                            publicPath.fareList[fareIdx] =
                                MetroDataStorage.metroFareDistance.searchFare(
                                    28,
                                    publicPath.getDistanceByBetweenStations(
                                        firstStationIdx,
                                        publicPath.getLastStationIdxFromTransfer(transBetweenCnt + 1)
                                    )
                                )
                            skipAfterFlag = 1
                        } else {
                            publicPath.fareList[fareIdx] =
                                MetroDataStorage.metroFareDistance.searchFare(
                                    28,
                                    publicPath.getDistanceByBetweenStations(
                                        firstStationIdx,
                                        lastStationIdx
                                    )
                                )
                        }
                        if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                publicPath.transferList[transBetweenCnt]
                            )
                        ) {
                            // With the next section skipped, the new slot starts at -1. The next
                            // fare written at fareIdx replaces it, because amounts are only added
                            // onto positive values.
                            if (skipAfterFlag != 0) {
                                publicPath.fareList.add(-1)
                            } else {
                                publicPath.fareList.add(0)
                            }
                            fareIdx = publicPath.fareList.lastIndex
                        }
                        mIsJRPrice = 0
                        isCIJRLine = false
                        isConsiderCompSymbiosis = false
                        mFirstSectionDistance = 0
                        mEntranceStationId = 0
                        continue
                    }
                    // Fixed fares, first through to the next section, then for this section alone
                    if (!isConsiderCompSymbiosis &&
                        (transBetweenCnt == publicPath.transferList.size ||
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]) == MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1])) &&
                        (transBetweenCnt == 0 || !publicPath.directList.contains(publicPath.transferList[transBetweenCnt - 1])) &&
                        (transBetweenCnt == publicPath.transferList.size || !publicPath.directList.contains(publicPath.transferList[transBetweenCnt])) &&
                        (transBetweenCnt == publicPath.transferList.size || publicPath.lineIdList[transBetweenCnt] != publicPath.lineIdList[transBetweenCnt + 1])
                    ) {
                        if (nextStartIdx >= 0) {
                            val cicPrice =
                                if ((nextStartIdx >= 0)) MetroDataStorage.metroFareFixed.searchFare(
                                    publicPath.lineIdList[transBetweenCnt],
                                    publicPath.stationIdList[firstStationIdx],
                                    publicPath.lineIdList[transBetweenCnt + 1],
                                    publicPath.stationIdList[nextStartIdx]
                                ) else -1
                            // A fixed fare spanning this section and the next is charged once, and
                            // the next section is skipped.
                            if (cicPrice > 0) {
                                publicPath.fareList[fareIdx] =
                                    if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + cicPrice else cicPrice
                                if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                        publicPath.transferList[transBetweenCnt]
                                    )
                                ) {
                                    publicPath.fareList.add(0)
                                    fareIdx = publicPath.fareList.lastIndex
                                }
                                mIsJRPrice = 0
                                isCIJRLine = false
                                isConsiderCompSymbiosis = false
                                skipAfterFlag = 1
                                mFirstSectionDistance = 0
                                continue
                            }
                            val cicFare =
                                if ((nextStartIdx >= 0)) MetroDataStorage.metroFareFixedDiscount.searchFare(
                                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt]),
                                    MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]),
                                    publicPath.stationIdList[firstStationIdx],
                                    publicPath.stationIdList[nextStartIdx]
                                ) else -1
                            if (cicFare >= 0)
                                publicPath.fareList[publicPath.getFareListIdx(transBetweenCnt)] =
                                    publicPath.fareList[publicPath.getFareListIdx(transBetweenCnt)] - cicFare
                        }
                        // Fixed fare for this section alone. Zero or less means there is none, and
                        // the section falls through to distance pricing.
                        val cicPrice = MetroDataStorage.metroFareFixed.searchFare(
                            publicPath.lineIdList[transBetweenCnt],
                            publicPath.stationIdList[firstStationIdx],
                            publicPath.lineIdList[transBetweenCnt],
                            publicPath.stationIdList[lastStationIdx]
                        )
                        if (cicPrice > 0) {
                            publicPath.fareList[fareIdx] =
                                if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + cicPrice else cicPrice
                            if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                                    publicPath.transferList[transBetweenCnt]
                                )
                            ) {
                                publicPath.fareList.add(0)
                                fareIdx = publicPath.fareList.lastIndex
                            }
                            mIsJRPrice = 0
                            isCIJRLine = false
                            isConsiderCompSymbiosis = false
                            mFirstSectionDistance = 0
                            continue
                        }
                    }
                    // The run keeps the fare id of its first section, but a 28 or 29 gives way to
                    // a later id other than 29. Example: 28 then 32 gives 32, 29 then 28 gives 28,
                    // 32 then 28 stays 32.
                    if (mIsJRPrice == 0 ||
                        ((mIsJRPrice == 28 || mIsJRPrice == 29) && fareID[transBetweenCnt] != 29)
                    ) {
                        mIsJRPrice = fareID[transBetweenCnt]
                    }
                    // The entrance station is set once per run and cleared when the run is
                    // charged.
                    if (mEntranceStationId == 0) mEntranceStationId =
                        publicPath.stationIdList[firstStationIdx]
                    val lastStationId = publicPath.stationIdList[lastStationIdx]
                    val lineId = publicPath.lineIdList[transBetweenCnt]
                    val compId = MetroDataStorage.metroLine.getCompIdx(
                        publicPath.lineIdList[transBetweenCnt]
                    )
                    if (publicPath.lineIdList[transBetweenCnt] == 178) isCIJRLine = true
                    // Sections of companies sharing a fare are added up with the next one
                    if (transBetweenCnt < publicPath.transferList.size) {
                        val prevLineId = publicPath.lineIdList[transBetweenCnt]
                        // Non-local trains count as company 1 when getLineId gives 178, otherwise
                        // -1, which never matches another company. Local trains use their own
                        // company.
                        val prevComp =
                            if (!MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt])) {
                                if (MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[transBetweenCnt]) == 178) 1 else -1
                            } else MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt])
                        val nextLineId = publicPath.lineIdList[transBetweenCnt + 1]
                        val nextComp =
                            if (!MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt + 1])) {
                                if (MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[transBetweenCnt + 1]) == 178) 1 else -1
                            } else MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1])
                        // Companies 1 and 2 next to each other are charged as one run. Nothing is
                        // written yet, and the next section continues the run.
                        if ((prevComp == 2 && nextComp == 1) || (nextComp == 2 && prevComp == 1)) {
                            isConsiderCompSymbiosis = true
                            continue
                        }
                        if ((prevLineId == 82 && nextLineId == 142) || prevLineId == 142 || nextLineId == 82) {
                            isConsiderCompSymbiosis = false
                        } else if (prevComp > 0 && nextComp > 0 && prevComp == nextComp &&
                            publicPath.lineIdList[transBetweenCnt] != 109 &&
                            publicPath.lineIdList[transBetweenCnt + 1] != 109 &&
                            publicPath.lineIdList[transBetweenCnt] != 43
                        ) {
                            isConsiderCompSymbiosis = true
                            continue
                        }
                    }
                    // mIsMonorail is set when this section and the next are both local trains of
                    // company 10 or 12. It is cleared only once a section of another company is
                    // reached, not when a fare is written.
                    if ((compId == 10 || compId == 12) &&
                        (transBetweenCnt + 1 <= publicPath.transferList.size) &&
                        (MetroDataStorage.metroLine.isLocalTrain(publicPath.lineIdList[transBetweenCnt + 1])) &&
                        (MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]) == 10 ||
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[transBetweenCnt + 1]) == 12)
                    ) {
                        mIsMonorail = true
                    } else if (mIsMonorail && compId != 10 && compId != 12) {
                        mIsMonorail = false
                    }
                    val wideFare = if ((isConsiderCompSymbiosis && (compId == 1 || compId == 2)) ||
                        lineId == 94 || lineId == 104 || lineId == 95
                    ) {
                        val minDistTuple =
                            if (mEntranceStationId == 1204 && lastStationId == 1206) 103 to 29
                            else getMinDistance(mEntranceStationId, lastStationId, intArrayOf(1, 2))
                        if (mIsJRPrice != 29) {
                            min(
                                MetroDataStorage.metroFareDistance.searchFare(
                                    minDistTuple.second,
                                    minDistTuple.first
                                ),
                                MetroDataStorage.metroFareDistance.searchFare(
                                    mIsJRPrice,
                                    mFirstSectionDistance
                                )
                            )
                        } else {
                            // With fare id 29, a previous section of a different id switches the
                            // run to 28.
                            if (transBetweenCnt - 1 >= 0 && fareID[transBetweenCnt - 1] != mIsJRPrice) {
                                mIsJRPrice = 28
                            }
                            if (isCIJRLine) {
                                MetroDataStorage.metroFareDistance.searchFare(
                                    minDistTuple.second,
                                    minDistTuple.first
                                )
                            } else {
                                MetroDataStorage.metroFareDistance.searchFare(
                                    mIsJRPrice,
                                    mFirstSectionDistance
                                )
                            }
                        }
                    } else if (mIsMonorail) {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mIsJRPrice,
                            getMinDistance(mEntranceStationId, lastStationId, intArrayOf(10, 12), false).first
                        )
                    } else if (compId != 10 && compId != 12) {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mIsJRPrice,
                            mFirstSectionDistance
                        )
                    } else {
                        MetroDataStorage.metroFareDistance.searchFare(
                            mIsJRPrice,
                            getMinDistance(mEntranceStationId, lastStationId, intArrayOf(compId), false).first
                        )
                    }
                    // A positive slot is added to. A slot of 0 or -1 is replaced.
                    publicPath.fareList[fareIdx] =
                        if (publicPath.fareList[fareIdx] > 0) publicPath.fareList[fareIdx] + wideFare else wideFare
                    if ((transBetweenCnt < publicPath.transferList.size) && !publicPath.directList.contains(
                            publicPath.transferList[transBetweenCnt]
                        )
                    ) {
                        publicPath.fareList.add(0)
                        fareIdx = publicPath.fareList.lastIndex
                    }
                    mIsJRPrice = 0
                    isCIJRLine = false
                    isConsiderCompSymbiosis = false
                    mFirstSectionDistance = 0
                    mEntranceStationId = 0
                }
                // The second value of each pair is a section index, mapped to its fare slot
                // through getFareListIdx.
                for (tl in getAdditionalFareWithStations(transferStationList, publicPath.lineIdList)) {
                    publicPath.fareList[publicPath.getFareListIdx(tl.second)] += tl.first
                }
                for (tl in getTransferAdditionalFare(publicPath.lineIdList)) {
                    publicPath.fareList[publicPath.getFareListIdx(tl.second)] += tl.first
                }
                val getKeioAF = getKeioAdditionalFare(publicPath)
                if (getKeioAF > 0) {
                    publicPath.fareList[publicPath.getFareListIdx(
                        max(
                            publicPath.lineIdList.indexOf(19),
                            publicPath.lineIdList.indexOf(21)
                        )
                    )] += getKeioAF
                }
            }

            // && binds tighter than ||, so this reads as (mapType 5 and station 1197 on the path)
            // or station 1196 on the path.
            if ((MetroDataStorage.mapType == 5) && (publicPath.stationIdList.contains(1197)) ||
                (publicPath.stationIdList.contains(1196))
            ) {
                if ((publicPath.lineIdList.contains(79)) || (publicPath.lineIdList.contains(80)) ||
                    (publicPath.lineIdList.contains(81)) || (publicPath.lineIdList.contains(83))
                ) {
                    val stationIdxNow = max(
                        publicPath.stationIdList.indexOf(1197),
                        publicPath.stationIdList.indexOf(1196)
                    )
                    val lineNow = max(
                        publicPath.lineIdList.indexOf(79), publicPath.lineIdList.indexOf(
                            80
                        ),
                        publicPath.lineIdList.indexOf(81), publicPath.lineIdList.indexOf(
                            83
                        )
                    )
                    publicPath.fareList[publicPath.getFareListIdx(
                        min(
                            publicPath.getTransferIdx(stationIdxNow),
                            lineNow
                        )
                    )] -= 60
                }
            }
            if ((publicPath.lineIdList.contains(12)) && (publicPath.lineIdList.contains(13)) &&
                ((publicPath.lineIdList.contains(79)) || (publicPath.lineIdList.contains(80)) ||
                        (publicPath.lineIdList.contains(81)) || (publicPath.lineIdList.contains(83)))
            ) {
                // All of these lines are on the path, so every index is non-negative. The
                // deduction goes to the earliest of them.
                val cic = min(
                    publicPath.lineIdList.indexOf(12),
                    publicPath.lineIdList.indexOf(13),
                    max(
                        publicPath.lineIdList.indexOf(79), publicPath.lineIdList.indexOf(
                            80
                        ),
                        publicPath.lineIdList.indexOf(81), publicPath.lineIdList.indexOf(
                            83
                        )
                    )
                )
                if ((publicPath.stationIdList.contains(213))
                    || (publicPath.stationIdList.contains(200))
                    || (publicPath.stationIdList.contains(199))
                    || (publicPath.stationIdList.contains(201))
                    || (publicPath.stationIdList.contains(202))
                    || (publicPath.stationIdList.contains(988))
                    || (publicPath.stationIdList.contains(989))
                ) {
                    // 40 is deducted when any of the listed stations is on the path, otherwise 30.
                    publicPath.fareList[publicPath.getFareListIdx(cic)] -= 40
                } else {
                    publicPath.fareList[publicPath.getFareListIdx(cic)] -= 30
                }
            }
        } catch (e: Exception) {
            // Any exception, such as an index out of range from mismatched lists, leaves fareList
            // empty.
            e.printStackTrace()
            publicPath.fareList.clear()
        }
    }
}
