package net.torbeza.tripai.activity

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath

class NewLogic {

    //京王線加算運賃
    private fun getKeioAdditionalFare(publicPath: PublicPath): Int {
        val listAdditionFareStations: ArrayList<Int> = arrayListOf(
            1188, 441, 440, 439, 1097, 1096, 159, 158, 692, 545, 544
        )

        var fare: Int = 0

        if (
            !publicPath.lineIdList.contains(19) &&
            !publicPath.lineIdList.contains(21)
        ) {
            return fare
        }

        // lineIn is the path index of the first listed station found, searched in list order
        // rather than path order. lineOut is the last listed one found, so the span covers the
        // outermost listed stations on the path.
        var lineIn = -1
        for (id in listAdditionFareStations) {
            lineIn = publicPath.stationIdList.indexOf(id)
            if (lineIn >= 0) break
        }

        var lineOut = -1
        for (i in listAdditionFareStations.size-1 downTo 0) {
            lineOut  = publicPath.stationIdList.indexOf(listAdditionFareStations[i])
            if (lineOut >= 0) break
        }

        if (lineIn < 0 || lineOut < 0 || lineIn == lineOut) return fare

        // The two searches can return indices in either order, so they are swapped to keep the
        // summing range ascending.
        if (lineIn > lineOut) {
            lineIn = lineOut.also { lineOut = lineIn }
        }

        var distance = 0
        // Summing entries lineIn+1..lineOut adds only the legs between the two stations, taking
        // distanceList[i] as the leg that ends at station i.
        for (i in lineIn+1..lineOut) {
            distance+=publicPath.distanceList[i]
            if (i == lineOut) break
        }

        // For example, 150 gives 20, 185 gives 40 and 210 gives 60. Distances outside these bands
        // add nothing.
        if (140 <= distance && 169 >= distance) {
            fare = 20
        } else if (171 <= distance && 199 >= distance) {
            fare = 40
        } else if (200 <= distance && 220 >= distance) {
            fare = 60
        }

        return fare
    }

    //駅・路線の組み合わせによる加算運賃と適用位置のpairを返す
    private fun getAdditionalFareWithStations(
        stationIds: ArrayList<Int>,
        lineIds: ArrayList<Int>
    ): ArrayList<Pair<Int, Int>> {
        // Each pair is (amount, index in lineIds where it applies). Amounts can be negative, and
        // the index is -1 when none of the given lines is on the path.
        val additionalFareList = ArrayList<Pair<Int, Int>>()

        if ((stationIds.contains(371884) || stationIds.contains(371885)) &&
            (stationIds.contains(557276) || stationIds.contains(557277))
        ) {
            additionalFareList.add((-60) to maxIndexOf(lineIds, 8, 12))
        }

        if ((stationIds.contains(325589) || stationIds.contains(325240) || stationIds.contains(325241)) &&
            (stationIds.contains(325395) || stationIds.contains(3847235)) &&
            (stationIds.contains(3661955) || stationIds.contains(3847315) || stationIds.contains(3846581))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 7, 79, 83))
        }

        if (!stationIds.contains(371884) && !stationIds.contains(371885)) {
            if (lineIds.contains(7) &&
                (stationIds.contains(325544) || stationIds.contains(325545))
            ) {
                additionalFareList.add(50 to maxIndexOf(lineIds, 7, 8))
            }
        } else {
            var usedNearLine = false

            if (stationIds.contains(371279) ||
                stationIds.contains(371278) ||
                stationIds.contains(371278) ||
                stationIds.contains(371879) ||
                stationIds.contains(325589)
            ) {
                usedNearLine = true
            } else {
                //出発地以外で路線8の前後が路線7かどうかで判定
                //前半部
                val i = lineIds.indexOf(8)
                if (i - 1 > 0) {
                    if (lineIds[i - 1] == 7) {
                        usedNearLine = true
                    }
                }

                //後半部
                if (i + 1 < lineIds.size) {
                    if (lineIds[i + 1] == 7) {
                        usedNearLine = true
                    }
                }
            }

            if (usedNearLine) {
                additionalFareList.add(50 to maxIndexOf(lineIds, 7, 8))
            }
        }

        if ((stationIds.contains(324645) || stationIds.contains(324510) || stationIds.contains(324865) ||
                    stationIds.contains(324646) || stationIds.contains(324648) || stationIds.contains(324647)) &&
            (stationIds.contains(2781057) || stationIds.contains(2781058) || stationIds.contains(2781059))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 7, 60))
        }

        //複数路線利用時のみ
        if (lineIds.size > 1 && (lineIds.contains(41) ||
                    lineIds.contains(37) ||
                    lineIds.contains(40) ||
                    lineIds.contains(34) ||
                    lineIds.contains(38) ||
                    lineIds.contains(33) ||
                    lineIds.contains(39) ||
                    lineIds.contains(36) ||
                    lineIds.contains(35))
        ) {
            if (stationIds.contains(3847238) &&
                (stationIds.contains(603233) || stationIds.contains(3846366))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 13))
            } else if (
                (stationIds.contains(3847300) || stationIds.contains(3847405)) &&
                stationIds.contains(2409996)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 52))
            } else if (
                stationIds.contains(3847235) &&
                lineIds.contains(7)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 83, 7))
            }else if (
                (stationIds.contains(3708404) ||
                        stationIds.contains(3754744)) &&
                (lineIds.contains(18) || lineIds.contains(29))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 81,18,29))
            } else if (
                stationIds.contains(3708165) &&
                lineIds.contains(73)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 73))
            } else if (
                stationIds.contains(3708372) &&
                (lineIds.contains(75) ||
                        lineIds.contains(74))
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 80, 75, 74))
            } else if (
                stationIds.contains(3661999) &&
                lineIds.contains(50)
            ) {
                additionalFareList.add((-20) to maxIndexOf(lineIds, 79, 50))
            } else if (
                (stationIds.contains(371884) || stationIds.contains(371885)) &&
                stationIds.contains(325395)
            ) {
                additionalFareList.add((-60) to maxIndexOf(lineIds, 8, 7))
            }
        }

        if (
            stationIds.contains(5052257) ||
            stationIds.contains(649957) ||
            stationIds.contains(649956) ||
            stationIds.contains(603617) ||
            stationIds.contains(603616) ||
            stationIds.contains(5052256)
        ) {
            additionalFareList.add(140 to maxIndexOf(lineIds, 109, 14, 13, 109))
        }

        if (stationIds.contains(5097595)) {
            additionalFareList.add(70 to maxIndexOf(lineIds, 110))
        }

        if (lineIds.contains(101) &&
            (stationIds.contains(2781057) ||
                    stationIds.contains(2781058) ||
                    stationIds.contains(2781059) ||
                    stationIds.contains(2781610)) &&
            (stationIds.contains(2178808) ||
                    stationIds.contains(2178807) ||
                    stationIds.contains(2178806) ||
                    stationIds.contains(324645) ||
                    stationIds.contains(324646) ||
                    stationIds.contains(324648) ||
                    stationIds.contains(324647) ||
                    stationIds.contains(324865) ||
                    stationIds.contains(324510) ||
                    stationIds.contains(3012204) ||
                    stationIds.contains(3012205) ||
                    stationIds.contains(3012206))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 101, 60, 47, 7, 65))
        }

        if (stationIds.contains(556848) &&
            stationIds.contains(557086) &&
            (stationIds.contains(603236) ||
                    stationIds.contains(695654) ||
                    stationIds.contains(649072))
        ) {
            additionalFareList.add((-20) to maxIndexOf(lineIds, 12, 13, 14, 15))
        }

        if ((lineIds.contains(12)) &&
            (lineIds.contains(13) || lineIds.contains(14) || lineIds.contains(15)) &&
            (lineIds.contains(79) || lineIds.contains(80) || lineIds.contains(81))
        ) {
            additionalFareList.add((-30) to maxIndexOf(lineIds, 12, 13, 14, 15, 79, 80, 81))
        }

        if ((lineIds.contains(12)) &&
            (lineIds.contains(10) || lineIds.contains(11) || lineIds.contains(13) || lineIds.contains(14) || lineIds.contains(15)) &&
            (lineIds.contains(79) || lineIds.contains(80) || lineIds.contains(81) || lineIds.contains(83)) &&
            (lineIds.contains(5) || lineIds.contains(6) || lineIds.contains(7) || lineIds.contains(8) || lineIds.contains(9)) &&
            (stationIds.contains(371884) ||
                    stationIds.contains(1947446) ||
                    stationIds.contains(1947139) ||
                    stationIds.contains(1947442) ||
                    stationIds.contains(1947443) ||
                    stationIds.contains(371885))
        ) {
            additionalFareList.add((-80) to maxIndexOf(
                lineIds,
                12, 10, 11, 13, 14, 15, 79, 80, 81, 83, 5, 6, 7, 8, 9, 42
            ))
        }

        return additionalFareList
    }

    //pathから複数idのインデックスを求めて最大値を返す
    private fun maxIndexOf(arrayList: ArrayList<Int>, vararg targets: Int): Int {
        return targets.maxOfOrNull { arrayList.indexOf(it) } ?: -1
    }

    //路線が違う場合のpairを返す
    private fun getTransferAdditionalFare(
        lineIdList: ArrayList<Int>
    ): ArrayList<Pair<Int, Int>> {
        val additionalFareWithTransfer = ArrayList<Pair<Int, Int>>()

        // Each adjacent pair of lines is stored at index i + 1, the line boarded after the
        // transfer. Transfers touching line id 82 or company index 0 add nothing, as do company
        // pairs with no entry in transferAdditionalFareMap.
        for (i in 0 until lineIdList.size - 1) {
            val from = MetroDataStorage.metroLine.getCompIdx(lineIdList[i])
            if (MetroDataStorage.metroLine.getLineId(lineIdList[i]) == 82) continue
            val to = MetroDataStorage.metroLine.getCompIdx(lineIdList[i + 1])
            if (MetroDataStorage.metroLine.getLineId(lineIdList[i + 1]) == 82) continue
            if (from == 0 || to == 0) continue

            val additionalFare =
                transferAdditionalFareMap[from to to] ?: continue
            additionalFareWithTransfer.add(additionalFare to i + 1)
        }

        return additionalFareWithTransfer
    }

    fun setKaohsiungFare(path: PublicPath) {
        // fareIdList must be non-empty and hold one rule id per entry of stationIdList.
        var current = path.fareIdList[0] //現在の法則
        var sectionStart = path.stationIdList[0] //現在の区間開始地点id

        for (i in path.fareIdList.indices) {
            // A section closes at the last station or where the next station's rule differs, so a
            // run under one rule is priced as one trip.
            if (
                i == path.fareIdList.size - 1 ||
                current != path.fareIdList[i + 1]
            ) {
                val sectionEnd = path.stationIdList[i]
                // Rule 1 uses the station-to-station table. Every other rule prices by the
                // shortest distance between the section ends.
                val sectionFare =
                    if (current == 1) {
                        //普通の駅間計算
                        MetroDataStorage.metroFareStation.searchFare(
                            current,
                            sectionStart,
                            sectionEnd
                        )
                    } else {
                        //距離運賃式に従う
                        MetroDataStorage.metroFareDistance.searchFare(
                            current,
                            getMinDistance(
                                sectionStart,
                                sectionEnd
                            )
                        )
                    }

                path.fareList.add(sectionFare)
                path.fareList.fill(-1, path.getTransferIdx(i) - path.fareList.size + 1)

                //現在の運賃体形と始発駅を変更
                if (i < path.fareIdList.lastIndex) {
                    sectionStart = path.stationIdList[i + 1]
                    current = path.fareIdList[i + 1]
                }
            }
        }
    }

    fun setHongkongFare(path: PublicPath) {
        var pointer = 0
        var sectionStart = -1

        for (i in path.lineIdList.indices) {
            if(path.fareList.size < i+1) {
                path.fareList.add(-1)
            }

            if (sectionStart == -1) {
                sectionStart = if (i == 0) {
                    path.stationIdList[0]
                } else {
                    path.stationIdList[path.transferList[i - 1]]
                }
            }

            val sectionEnd =
                if (path.transferList.size > i) {
                    // transferList[i] is the station index where the next line begins, so the
                    // station before it ends line i.
                    path.stationIdList[path.transferList[i] - 1]
                } else {
                    path.stationIdList[path.stationIdList.size - 1]
                }

            //同じ種別の路線が続く間は区間をまとめる
            //普通の駅間計算
            if (path.lineIdList[i] == 1) {
                if(i+1 < path.lineIdList.size) {
                    if (path.lineIdList[i + 1] == 1) {
                        continue
                    }
                }

                val fare = MetroDataStorage.metroFareStation.searchFare(2, sectionStart, sectionEnd)
                // A fare of 10000 from the table leaves fareList empty instead of partly filled.
                if (fare == 10000) {
                    path.fareList.clear()
                    return
                }

                // pointer marks the slot for this section. A 0 is then appended as the slot for
                // the next section.
                path.fareList[pointer] = fare
                if(i < path.lineIdList.size) {
                    path.fareList.add(0)
                    pointer = path.fareList.lastIndex
                }
            } else {
                if(i+1 < path.lineIdList.size) {
                    if (path.lineIdList[i + 1] != 1) {
                        continue
                    }
                }

                path.fareList[pointer] = MetroDataStorage.metroFareStation.searchFare(1, sectionStart, sectionEnd)
                if(i < path.lineIdList.size) {
                    path.fareList.add(0)
                    pointer = path.fareList.lastIndex
                }
            }
            sectionStart = -1
        }
    }

    fun setBusanFare(publicPath: PublicPath) {
        val lineIds = publicPath.lineIdList
        val stationIds = publicPath.stationIdList
        val fareRuleIds = publicPath.fareIdList
        val transferList = publicPath.transferList

        // fareList gets one -1 per line, and only the slots of company groups are overwritten.
        val compList = ArrayList<Int>()
        lineIds.forEach {
            compList.add(MetroDataStorage.metroLine.getCompIdx(it))
            publicPath.fareList.add(-1)
        }

        //会社が変わる位置の乗換インデックスを集める
        val compTableIndex = ArrayList<Int>()
        // compTableIndex collects, for each company change between consecutive lines, the station
        // index where the new line starts.
        compList.forEachIndexed { idx, comp ->
            if (idx == 0) return@forEachIndexed
            if (compList[idx - 1] != comp) {
                compTableIndex.add(transferList[idx - 1])
            }
        }
        // 10000 is a sentinel above any station index, so the last company group runs to the end
        // of stationIds.
        compTableIndex.add(10000)

        //周辺運賃・乗車料金計算
        var condition = 0
        var compPointer = 0
        compTableIndex.forEach { itr ->
            var enable = false
            var additionalFare = 0
            var outerFareId = 0
            for (i in condition until stationIds.size) {

                if (i == itr) {
                    condition = i
                    break
                }

                val index = stationIds[i]
                val fareId = fareRuleIds[i]

                //53・61の駅を2回通るごとに200加算
                if (index == 53 ||
                    index == 61
                ) {
                    if (enable) {
                        additionalFare += 200
                        enable = false
                    } else {
                        enable = true
                    }
                }

                // The group is priced by the rule id of its last station, with 4 and 5 priced as
                // rule 2.
                outerFareId = if (fareId == 4 || fareId == 5) {
                    2
                } else {
                    fareId
                }
            }

            val startFromSt =
                if (compPointer == 0) stationIds[0]
                else stationIds[compTableIndex[compPointer - 1]]
            val endToSt =
                if (itr == 10000) stationIds.last()
                else stationIds[compTableIndex[compPointer] - 1]

            val dist = getMinDistance(
                startFromSt,
                endToSt
            )

            // The first group writes fareList[0] and the last group writes the final slot. Other
            // groups write the slot of the line starting at the group's first station.
            val pointer =
                if (compPointer == 0) 0
                else if (compPointer == compTableIndex.lastIndex) publicPath.fareList.lastIndex
                else publicPath.getTransferIdx(compTableIndex[compPointer - 1])


            // Each company group pays its distance fare, plus the 53/61 surcharge, plus a fixed
            // 100.
            publicPath.fareList[pointer] = additionalFare +
                    MetroDataStorage.metroFareDistance.searchFare(outerFareId, dist) +
                    100
            compPointer++
            condition = itr
        }
    }
}
