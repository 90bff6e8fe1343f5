package net.torbeza.tripai.new_struct

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.utility.binarySearchRange

/**
 * 2 개의 역에 대한 정해진 요금이 저장되어 있슴
 */
class MetroFareFixed(dataArray: ByteArray) : MetroData<MetroFareFixed>(dataArray) {

    /**
     * Each record is 8 bytes. Rows are sorted by depStationIdx, then by arrStationIdx within each
     * run.
     */
    @FromByte(index = 1)
    private val depLineIdxArray: ByteArray = ByteArray(size)

    @FromByte(index = 2)
    private val depStationIdxArray: ShortArray = ShortArray(size)

    @FromByte(index = 3)
    private val arrLineIdxArray: ByteArray = ByteArray(size)

    @FromByte(index = 4)
    private val arrStationIdxArray: ShortArray = ShortArray(size)

    @FromByte(index = 5)
    private val fareArray: ShortArray = ShortArray(size)

    /**
     *  1. depStationIdx를 기반으로 [메트로_고정요금_테이블] 전체테이블에서 해당되는 부분만 서브테이블을 추출
     *  2. 그 서브테이블을 대상으로 arrStationIdx를 검색 (서브테이블에서 여러개의 arrStationIdx가 검색될 수도 있슴)
     *  3. 2.에서 검색된 범위에서 depLineIdx, arrLineIdx를 (순서에 상관없이) 비교하여 일치되면 그때의 "요금"을 반환
     *  [참고] 1.에 해당되는 테이블이 없을 경우에도, 2,3,을 빠르게 넘기기 위해 binarySearch를 사용
     *  [참고] 2.에서 해당되는 arrStationIdx가 없으면, 요금을 찾는 작업을 종료
     */
    fun searchFare(
        depLineIdx: Int,
        depStationIdx: Int,
        arrLineIdx: Int,
        arrStationIdx: Int
    ): Int {

        val depLineIdxReal = depLineIdx.toByte()
        val arrLineIdxReal = arrLineIdx.toByte()

        val depStationIdxReal: Short
        val arrStationIdxReal: Short

        // 테이블은 작은 역 인덱스를 출발역으로 하여 저장되어 있슴
        when {
            (depStationIdx > arrStationIdx) -> {
                // Swapping makes the lookup symmetric: A to B and B to A find the same row.
                depStationIdxReal = arrStationIdx.toShort()
                arrStationIdxReal = depStationIdx.toShort()
            }
            else -> {
                depStationIdxReal = depStationIdx.toShort()
                arrStationIdxReal = arrStationIdx.toShort()
            }
        }

        depStationIdxArray.binarySearchRange(depStationIdxReal)?.also {
            // it.last + 1 because the end index is exclusive.
            arrStationIdxArray.binarySearchRange(arrStationIdxReal, it.first, it.last + 1)
                ?.also { range ->
                    for (i in range) {
                        // Lines are matched in either order because the station swap above does
                        // not swap the line indexes.
                        if ((depLineIdxArray[i] == depLineIdxReal && arrLineIdxArray[i] == arrLineIdxReal)
                            || (depLineIdxArray[i] == arrLineIdxReal && arrLineIdxArray[i] == depLineIdxReal)
                        ) {
                            return fareArray[i].toInt()
                        }
                    }
                }
        }

        // -1 means no fixed fare exists for this pair.
        return -1
    }
}
