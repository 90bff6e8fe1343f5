package net.torbeza.tripai.activity

import net.torbeza.tripai.struct.MetroDataStorage
import net.torbeza.tripai.struct.PublicPath

class NewLogic {
    /**
     * [stationIdList] 乘车沿线站点的id序列，按坐车顺序排列
     *
     * 返回需要额外收取的费用【可能为0】，以及对应哪个index的元素
     *
     * 特殊路线价格定义如下：
     *
     * ：：经过站点为 {552、21、806} 的路线为 230 日元
     *
     * ：：经过站点为 {436、21、806} 的路线为 220 日元
     *
     * ：：经过站点为 {552、21} 的路线为 130 日元
     *
     * ：：经过站点为 {21、806} 的路线为 370 日元
     *
     * ：：经过站点为 {436、21} 的路线为 160 日元
     *
     * 其余的路线无需额外费用，返回 (0, 0)
     */
    fun addFareForOsaka(stationIdList: ArrayList<Int>): Pair<Int, Int> {
        val xin = stationIdList.contains(552)
        val nanba = stationIdList.contains(21)
        val tian = stationIdList.contains(806)
        val color = stationIdList.contains(436)
        // Three-station routes are checked first because each two-station set is a subset of one
        // of them. When 552 and 436 both appear alongside 21 and 806, the 552 rule wins.
        return if (xin && nanba && tian) Pair(230, stationIdList.maxIndexOf(552, 21, 806))
        else if (color && nanba && tian) Pair(220, stationIdList.maxIndexOf(436, 21, 806))
        else if (xin && nanba) Pair(130, stationIdList.maxIndexOf(552, 21))
        else if (nanba && tian) Pair(370, stationIdList.maxIndexOf(21, 806))
        else if (color && nanba) Pair(160, stationIdList.maxIndexOf(436, 21))
        else Pair(0, 0)
    }

    /**
     * [PublicPath] 路过的站点
     *
     * 如果路径在线路 36 的一段中经过至少两个特定站点，就额外加钱，
     * 返回额外费用以及对应线路的index
     *
     * 价目为：
     *
     * ：：两站距离 < 40  +60日元
     *
     * ：：两站距离 >= 40 +90日元
     */
    fun addNanbaLineAdditionalFare(path: PublicPath): Pair<Int, Int> {
        // 判断一下 路径是否经过 难波林恩
        for ((index, sub) in path.lineIdList.withIndex()) {
            if (MetroDataStorage.metroLine.getLineId(sub) == 36) {
                // 确定 难波林恩 在这一条 路线中的开始和终结的站点的位置
                val firstOfNanba = if (index == 0) 0 else path.transferList[index - 1]
                // The segment ends one station before the next line's entry in transferList. The
                // last line runs to the path's final station.
                val endOfNanba =
                    if (index == path.lineIdList.lastIndex) path.stationIdList.lastIndex else path.transferList[index] - 1

                // 统计这一段中特定站点 (727, 83, 24, 506, 286) 的数量
                var nanbaLineCount = 0
                for (i in firstOfNanba..endOfNanba) {
                    // Station ids are compared only after conversion by getStationId.
                    val station = MetroDataStorage.metroStation.getStationId(path.stationIdList[i])
                    if (station == 727 || station == 83 || station == 24 || station == 506 || station == 286) {
                        nanbaLineCount += 1
                    }
                    // Counting stops at two, because only reaching two matters.
                    if (nanbaLineCount >= 2) {
                        break
                    }
                }
                if (nanbaLineCount >= 2) {
                    // 按这一段首尾站点之间的距离决定费用
                    val howFarFromNanba = getMinDistance(path.stationIdList[firstOfNanba], path.stationIdList[endOfNanba])
                    val firstNan = 60
                    val lateNanba = 30
                    // Distance 35 gives 60 yen, and 40 or more gives 90.
                    return Pair(if (howFarFromNanba < 40) firstNan else firstNan + lateNanba, index)
                }
            }
        }
        // Only the first qualifying line-36 segment is charged. With no qualifying segment, the
        // result is (0, 0).
        return Pair(0, 0)
    }
}
