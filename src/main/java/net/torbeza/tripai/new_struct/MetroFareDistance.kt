package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchNearest
import net.torbeza.tripai.utility.binarySearchUnsigned
import net.torbeza.tripai.utility.searchMaxIndex
import net.torbeza.tripai.utility.searchMinIndex

/**
 * 각각의 요금타입에 대하여 이동거리와 요금이 저장되어 있슴
 */
class MetroFareDistance(dataArray: ByteArray) : MetroData<MetroFareDistance>(dataArray) {

    /**
     * Each record is 5 bytes: fareIdx (1), distance (2), fare (2). Rows are sorted by unsigned
     * fareIdx, then by distance.
     */
    @FromByte(index = 1)
    private val fareIdxArray: ByteArray = ByteArray(size)

    @FromByte(index = 2)
    private val distanceArray: ShortArray = ShortArray(size)

    @FromByte(index = 3)
    private val fareArray: ShortArray = ShortArray(size)

    /**
     *  1. fareIdx를 기반으로 [메트로_이동거리_요금_테이블] 전체테이블에서 해당되는 부분만 서브테이블을 추출
     *  2. 그 서브테이블 중에서도 "이동거리"에 가장 근접한 값이 들어있는 인덱스를 찾는다(binary search 기반)
     *  3. 그 인덱스에 해당되는 "요금"을 반환한다
     *
     *  [참고] 2.에서 "이동거리"가 서브테이블의 마지막 이동거리 이상이면 마지막 요금을 반환한다.
     */
    @ExperimentalUnsignedTypes
    fun searchFare(fareIdx: Int, distance: Int): Int {

        // Both values are truncated; distances above 32767 become negative shorts.
        val fareIdxReal = fareIdx.toByte()
        val distanceReal = distance.toShort()

        if (fareIdxArray.binarySearchUnsigned(fareIdxReal) < 0) {
            println("BINARY SEARCH FAILED : $fareIdx, $distanceReal")
            // -1 means no distance fare exists for this fare index.
            return -1
        }
        val fareSearchIdx = fareIdxArray.binarySearchUnsigned(fareIdxReal)
        // First and last rows of the run sharing this fareIdx.
        val fareMinIdx = fareIdxArray.searchMinIndex(fareSearchIdx)
        val fareMaxIdx = fareIdxArray.searchMaxIndex(fareSearchIdx)

        return if (distanceReal >= distanceArray[fareMaxIdx]) {
            fareArray[fareMaxIdx]

        } else {
            // The end index is exclusive, so fareMaxIdx is included.
            fareArray[distanceArray.binarySearchNearest(distanceReal, fareMinIdx, fareMaxIdx + 1)]
        }.toInt()
    }
}
