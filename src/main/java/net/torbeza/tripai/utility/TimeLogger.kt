package net.torbeza.tripai.utility

class TimeLogger {
    companion object {
        /**
         * timeMap holds accumulated milliseconds per name. startTimeMap holds start times of records
         * still running. Both are shared process-wide.
         */
        private val timeMap = HashMap<String, Long>()
        private val startTimeMap = HashMap<String, Long>()

        /**
         * 기록 시작
         *
         * @param name
         */
        @Suppress("unused")
        fun startRecord(name: String) {
            // Starting a name that is already running throws IllegalStateException.
            check(!startTimeMap.containsKey(name))

            startTimeMap[name] = System.currentTimeMillis()
        }

        /**
         * 기록 중단
         * 중단하면 이름별로 경과 시간을 누적함
         *
         * @param name
         */
        @Suppress("unused")
        fun stopRecord(name: String) {
            check(startTimeMap.containsKey(name))

            val now = System.currentTimeMillis()
            // Started at 1000 and stopped at 1250 adds 250 ms to the name's total.
            val diff = now - startTimeMap[name]!!
            startTimeMap.remove(name)

            if (timeMap.containsKey(name)) {
                timeMap[name] = timeMap[name]!! + diff
            } else {
                timeMap[name] = diff
            }
        }

        /**
         * 저장된 기록 출력
         *
         * @param name
         */
        @Suppress("unused")
        fun printRecord(name: String) {
            if (timeMap.containsKey(name)) {
                println("RECORD " + name + " : " + timeMap[name])
            }
        }

        /**
         * 저장된 기록 전체 출력
         */
        @Suppress("unused")
        fun printAllRecords() {
            // HashMap key order, so output order is unspecified.
            for (key in timeMap.keys) {
                printRecord(key)
            }
        }

        /**
         * 저장된 기록 삭제
         */
        fun clearRecord(name: String) {
            // Throws if the name has no accumulated time, even while it is running.
            check(timeMap.containsKey(name))

            timeMap.remove(name)
            // Also drops a pending start, so the name can be started again.
            startTimeMap.remove(name)
        }

        /**
         * 저장된 모든 기록 삭제
         */
        @Suppress("unused")
        fun clearAllRecords() {
            // 순회 중 삭제를 피하기 위해 키를 복사
            for (key in timeMap.keys.toList()) {
                clearRecord(key)
            }
        }
    }
}
