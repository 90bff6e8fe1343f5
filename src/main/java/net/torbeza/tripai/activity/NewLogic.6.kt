package net.torbeza.tripai.activity

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath

class NewLogic {
    // 大阪エリアの運賃を経路に設定する(失敗時はfareListを空にする)
    fun setOsakaFare(publicPath: PublicPath) {
        try{

            // 区間ごとの運賃種別
            var tmpTrainType = ArrayList<Int>()

            // The loop runs one more time than there are transfers, once per segment, so
            // lineIdList and trainTypeList must hold at least transferList.size + 1 entries.
            for (i in 0..publicPath.transferList.size) {
                val cInTrainType =  if(i == 0){
                    if(publicPath.fareIdList.size == 2){
                        MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[0], publicPath.trainTypeList[i])
                    } else {
                        MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[1], publicPath.trainTypeList[i])
                    }
                } else {
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[publicPath.transferList[i - 1] + 1], 1)
                }
                val aInTrainType =  if(i == publicPath.transferList.size){
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList.last(), 1)
                } else {
                    MetroDataStorage.metroGroupTrainType.searchFareIdx(publicPath.fareIdList[publicPath.transferList[i] - 1], 1)
                }
                if(publicPath.lineIdList[i] == 38){
                    tmpTrainType.add(13)
                }
                else if(publicPath.lineIdList[i] == 36){
                    tmpTrainType.add(13)
                }
                else if(publicPath.lineIdList[i] == 1){
                    tmpTrainType.add(1)
                }
                else if(publicPath.lineIdList[i] == 11 || publicPath.lineIdList[i] == 2 || publicPath.lineIdList[i] == 8){
                    if(cInTrainType == 3 && aInTrainType == 3){
                        tmpTrainType.add(3)
                    } else {
                        tmpTrainType.add(1)
                    }
                }
                else if(publicPath.lineIdList[i] == 51){
                    tmpTrainType.add(5)
                }
                else {
                    tmpTrainType.add(cInTrainType)
                }
            }

            // From here fareIdList holds one fare type per segment rather than per station, so
            // running this method twice on the same path would read the wrong entries.
            publicPath.fareIdList = tmpTrainType

            // 乗り換えなし
            if(publicPath.transferList.size == 0){
                // 駅間運賃表
                if(tmpTrainType[0] >= 100){
                    publicPath.fareList.add(MetroDataStorage.metroFareStation.searchFare(tmpTrainType[0],
                        publicPath.stationIdList.first(), publicPath.stationIdList.last()))
                    return
                }
                // 定額運賃
                val fixedFare = MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[0],
                    publicPath.stationIdList.first(), publicPath.lineIdList[0], publicPath.stationIdList.last())
                // A fixed fare of 0 is accepted here; only a negative result falls through to the
                // distance fare.
                if(fixedFare >= 0){
                    publicPath.fareList.add(fixedFare)
                    return
                }
                // 距離運賃
                var totalDistance = 0
                for(dist in publicPath.distanceList){
                    totalDistance += dist
                }
                val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList.first())
                // With no transfers there is one fare entry, so the station indices returned with
                // these surcharges are not needed.
                val additionalFare = addFareForOsaka(publicPath.stationIdList).first + addNanbaLineAdditionalFare(publicPath).first
                val distanceFare = if(compIdx == 1 || compIdx == 7){
                    val minDistance = getMinDistance(publicPath.stationIdList[0],
                        publicPath.stationIdList[publicPath.stationIdList.size - 1], intArrayOf(compIdx))
                    // The shortest route's fare is used only when its fare type matches this
                    // segment's; then the cheaper of the two applies.
                    if(minDistance.second != tmpTrainType.first()){
                        MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance)
                    } else {
                        min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                            MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance))
                    }
                } else {
                    MetroDataStorage.metroFareDistance.searchFare(tmpTrainType.first(), totalDistance)
                }
                publicPath.fareList.add(additionalFare + distanceFare)
                return
            }

            // 乗り換えあり: 区間ごとに運賃を計算
            publicPath.fareList.add(0)
            var isSkip = false
            var fareListIdx = 0
            var distanceSum = 0
            var currentFareId = 0
            var isThrough = false
            var startStationId = 0
            var startLineId = 0
            for(i in 0..publicPath.transferList.size){
                // Padding with -1 keeps fareList[i] valid. Later code treats a negative entry as 0
                // when adding, and -1 also marks an entry folded into the previous one.
                if(publicPath.fareList.size < i + 1){
                    publicPath.fareList.add(-1)
                }
                // 前の区間と合わせて計算済み
                if(isSkip){
                    isSkip = false
                    continue
                }
                val firstIdx = if(i == 0) 0 else publicPath.transferList[i - 1]
                val lastIdx = (if(i == publicPath.transferList.size) publicPath.stationIdList.size else publicPath.transferList[i]) - 1
                for(j in firstIdx + 1..lastIdx){
                    distanceSum += publicPath.distanceList[j]
                }
                val nextLastIdx = if(i + 1 > publicPath.transferList.size){
                    -1
                } else {
                    (if(i + 1 == publicPath.transferList.size) publicPath.stationIdList.size else publicPath.transferList[i + 1]) - 1
                }

                val nextFareListIdx: Int
                if(tmpTrainType[i] < 100){
                    var fixedFare = 0
                    // nextLastIdx >= 0 holds only when i < transferList.size, so inside this block
                    // lineIdList[i + 1] and stationIdList[nextLastIdx] are always in range.
                    if(!isThrough
                        && (i == publicPath.transferList.size
                                || MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i]) == MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1]))
                        && (i == 0 || !publicPath.directList.contains(publicPath.transferList[i - 1]))
                        && (i == publicPath.transferList.size || !publicPath.directList.contains(publicPath.transferList[i]))
                        && (i == publicPath.transferList.size || publicPath.lineIdList[i] != publicPath.lineIdList[i + 1])
                        && nextLastIdx >= 0){
                        fixedFare = MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[i],
                            publicPath.stationIdList[firstIdx], publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                        // 路線8から会社1の路線へ乗り継ぐ場合は対象外
                        val isExcluded = publicPath.lineIdList[i] == 8 && i + 1 < publicPath.lineIdList.size
                                && MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1]) == 1
                        if(!isExcluded){
                            if(fixedFare > 0){
                                publicPath.fareList[fareListIdx] = fixedFare
                                if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                                    publicPath.fareList.add(0)
                                    fareListIdx = publicPath.fareList.lastIndex
                                }
                                // A positive fixed fare here marks the next segment as already
                                // covered; the next iteration only clears isSkip and adds no fare
                                // or distance for it.
                                isSkip = true
                                currentFareId = 0
                                isThrough = false
                                distanceSum = 0
                                continue
                            }
                            // 乗り継ぎ割引
                            val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])
                            val nextCompIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1])
                            val discount = if(nextLastIdx >= 0){
                                MetroDataStorage.metroFareFixedDiscount.searchFare(compIdx, nextCompIdx,
                                    publicPath.stationIdList[firstIdx], publicPath.stationIdList[nextLastIdx])
                            } else {
                                -1
                            }
                            if(discount >= 0){
                                // The discount is taken from the entry in force before this
                                // segment's own fare is added to it.
                                publicPath.fareList[fareListIdx] = publicPath.fareList[fareListIdx] - discount
                                if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                                    publicPath.fareList.add(0)
                                    fareListIdx = publicPath.fareList.lastIndex
                                }
                            }
                        }
                    }

                    // 適用する運賃種別
                    if(currentFareId == 4 && tmpTrainType[i] == 3){
                        currentFareId = 3
                    }
                    if(currentFareId == 0 || currentFareId == 23){
                        currentFareId = tmpTrainType[i]
                    } else if((currentFareId == 1 || currentFareId == 3 || currentFareId == 4) && tmpTrainType[i] == 1){
                        currentFareId = tmpTrainType[i]
                    }
                    if(startStationId == 0){
                        startStationId = publicPath.stationIdList[firstIdx]
                        startLineId = publicPath.lineIdList[publicPath.getTransferIdx(firstIdx)]
                    }
                    val endStationId = publicPath.stationIdList[lastIdx]
                    val isNextLine121 = i + 1 < publicPath.lineIdList.size
                            && MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i + 1]) == 121
                    val lineId = MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i])
                    val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])

                    // 同じ会社の普通列車同士なら次の区間と通しで計算
                    if(lineId != 121 && !isNextLine121 && i < publicPath.transferList.size){
                        val currentLine = publicPath.lineIdList[i]
                        val nextLine = publicPath.lineIdList[i + 1]
                        val currentComp = if(MetroDataStorage.metroLine.getLineId(currentLine) != 61){
                            if(MetroDataStorage.metroLine.getLineId(currentLine) == 178){
                                1
                            } else if(MetroDataStorage.metroLine.isLocalTrain(currentLine)){
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i])
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        val nextComp = if(MetroDataStorage.metroLine.getLineId(currentLine) != 61){
                            if(MetroDataStorage.metroLine.getLineId(nextLine) == 178){
                                1
                            } else if(MetroDataStorage.metroLine.isLocalTrain(nextLine)){
                                MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[i + 1])
                            } else {
                                -1
                            }
                        } else {
                            -1
                        }
                        if(currentComp > 0 && nextComp > 0 && currentComp == nextComp && currentLine != 123 && nextLine != 123){
                            isThrough = true
                            continue
                        }
                    }

                    // For a through run, the fixed-fare lookup spans from the run's first station
                    // to this segment's last station, not just this segment.
                    val sectionFixedFare = if(isThrough){
                        MetroDataStorage.metroFareFixed.searchFare(startLineId, startStationId,
                            publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                    } else {
                        MetroDataStorage.metroFareFixed.searchFare(publicPath.lineIdList[i], publicPath.stationIdList[firstIdx],
                            publicPath.lineIdList[i], publicPath.stationIdList[lastIdx])
                    }
                    val totalFixedFare = fixedFare + sectionFixedFare
                    // Only a positive fixed fare is used here. At the single-segment branch a
                    // fixed fare of 0 is accepted.
                    if(totalFixedFare > 0){
                        publicPath.fareList[fareListIdx] = totalFixedFare
                        if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                            publicPath.fareList.add(0)
                            fareListIdx = publicPath.fareList.lastIndex
                        }
                        currentFareId = 0
                        isThrough = false
                        distanceSum = 0
                        continue
                    }

                    // 距離運賃
                    val distanceFare = if(compIdx == 1){
                        val minDistance = getMinDistance(startStationId, endStationId, intArrayOf(1), false)
                        if(minDistance.second == 23){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, minDistance.first)
                        } else if(minDistance.second != currentFareId){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                        } else {
                            min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                                MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum))
                        }
                    } else if(compIdx == 7){
                        val minDistance = getMinDistance(startStationId, endStationId, intArrayOf(7), false)
                        if(minDistance.second != currentFareId){
                            MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                        } else {
                            min(MetroDataStorage.metroFareDistance.searchFare(minDistance.second, minDistance.first),
                                MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum))
                        }
                    } else {
                        MetroDataStorage.metroFareDistance.searchFare(currentFareId, distanceSum)
                    }

                    // 路線53と40の乗り継ぎは前の運賃に合算して100を差し引く
                    val isCombined = fareListIdx > 0
                            && (lineId == 53 && publicPath.lineIdList[fareListIdx - 1] == 40
                            || lineId == 40 && publicPath.lineIdList[fareListIdx - 1] == 53)
                    // Example: previous entry 200 and distance fare 180 give 200 + 180 - 100 = 280
                    // in the previous entry, and the current entry becomes -1.
                    if(isCombined){
                        val prevFare = publicPath.fareList[fareListIdx - 1]
                        publicPath.fareList[fareListIdx] = -1
                        publicPath.fareList[fareListIdx - 1] = prevFare + distanceFare - 100
                    } else {
                        val currentFare = publicPath.fareList[fareListIdx]
                        publicPath.fareList[fareListIdx] = (if(currentFare < 0) 0 else currentFare) + distanceFare
                    }
                    // Through-running transfers in directList keep adding to the same entry.
                    if(i < publicPath.transferList.size && !publicPath.directList.contains(publicPath.transferList[i])){
                        publicPath.fareList.add(0)
                        nextFareListIdx = publicPath.fareList.lastIndex
                    } else {
                        nextFareListIdx = fareListIdx
                    }
                } else {
                    // 駅間運賃表
                    val lineId = MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i])
                    val stationFare = MetroDataStorage.metroFareStation.searchFare(tmpTrainType[i],
                        publicPath.stationIdList[firstIdx], publicPath.stationIdList[lastIdx])
                    // A missing station-to-station fare fails the whole route: fareList is
                    // emptied, the same result as the exception path.
                    if(stationFare < 0){
                        publicPath.fareList.clear()
                        return
                    }
                    publicPath.fareList[fareListIdx] = stationFare
                    // The station-table branch opens a new entry at every transfer, whether or not
                    // the transfer is in directList.
                    if(i < publicPath.transferList.size){
                        publicPath.fareList.add(0)
                        nextFareListIdx = publicPath.fareList.lastIndex
                    } else {
                        nextFareListIdx = fareListIdx
                    }
                    // 同じ路線が続く場合は前の区間から通しで計算
                    if((lineId == 128 || lineId == 105 || lineId == 123) && i > 0
                        && MetroDataStorage.metroLine.getLineId(publicPath.lineIdList[i - 1]) == lineId){
                        val fromStationId = if(fareListIdx == 0){
                            publicPath.stationIdList[0]
                        } else {
                            publicPath.stationIdList[publicPath.getFirstStationIdxFromTransfer(fareListIdx - 1)]
                        }
                        publicPath.fareList[fareListIdx] = -1
                        val prevIdx = if(fareListIdx > 0) fareListIdx - 1 else 0
                        publicPath.fareList[prevIdx] = MetroDataStorage.metroFareStation.searchFare(tmpTrainType[fareListIdx],
                            fromStationId, publicPath.stationIdList[lastIdx])
                    }
                }

                // State is reset only after a fare is committed; the through-run branch continues
                // before reaching here so its totals carry over.
                fareListIdx = nextFareListIdx
                currentFareId = 0
                isThrough = false
                startStationId = 0
                distanceSum = 0
            }

            // 大阪周辺追加運賃
            val (osakaFare, osakaIdx) = addFareForOsaka(publicPath.stationIdList)
            if(osakaFare > 0){
                // The surcharge goes to the fare entry covering the station at osakaIdx, mapped
                // station index to segment to fare entry.
                val idx = publicPath.getFareListIdx(publicPath.getTransferIdx(osakaIdx))
                publicPath.fareList[idx] = publicPath.fareList[idx] + osakaFare
            }
            val (nanbaFare, nanbaIdx) = addNanbaLineAdditionalFare(publicPath)
            if(nanbaFare > 0){
                val idx = publicPath.getFareListIdx(nanbaIdx)
                publicPath.fareList[idx] = publicPath.fareList[idx] + nanbaFare
            }

            // 特定の乗換駅から乗り継ぎ、前の区間の距離が30以下なら次の運賃から20を差し引く
            for((idx, transfer) in publicPath.transferList.withIndex()){
                val transferStationId = publicPath.stationIdList[transfer - 1]
                // Skipped when the next segment's entry is negative, i.e. folded into another
                // entry, so no reduction is made on it.
                if(publicPath.fareList[idx + 1] >= 0){
                    val compIdx = MetroDataStorage.metroLine.getCompIdx(publicPath.lineIdList[idx + 1])
                    if(compIdx == 9 && (transferStationId == 96 || transferStationId == 468)
                        || compIdx == 11 && (transferStationId == 849 || transferStationId == 487)
                        || compIdx == 3 && (transferStationId == 39 || transferStationId == 218)){
                        val startIdx = if(idx == 0) 0 else publicPath.getTransferIdx(idx - 1)
                        val endIdx = if(idx == publicPath.transferList.lastIndex){
                            publicPath.stationIdList.lastIndex
                        } else {
                            publicPath.getTransferIdx(idx) - 1
                        }
                        var distance = 0
                        for(i in startIdx + 1..endIdx){
                            distance += publicPath.distanceList[i]
                            // The sum stops once it passes 30, since only the <= 30 test matters.
                            // Example: 12 + 10 + 8 = 30 gets 20 off, and 12 + 10 + 9 = 31 does
                            // not.
                            if(distance > 30){
                                break
                            }
                        }
                        if(distance <= 30){
                            val fareIdx = publicPath.getFareListIdx(idx + 1)
                            publicPath.fareList[fareIdx] = publicPath.fareList[fareIdx] - 20
                        }
                    }
                }
            }

        } catch (e: java.lang.Exception){
            publicPath.fareList.clear()
            e.printStackTrace()
        }
    }
}
