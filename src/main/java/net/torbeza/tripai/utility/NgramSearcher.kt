package net.torbeza.tripai.utility

import kotlin.math.exp
import kotlin.math.ln
import net.torbeza.tripai.struct.MetroDataStorage

/**
 * Scores a query against each station's local, original-language and extra names as BLEU does:
 * the geometric mean of the 1-, 2- and 3-gram precisions of the query (clipped counts), so a name
 * sharing no n-gram of some order with the query does not match.
 */
class NgramSearcher {

    /** 0-based station positions, best first; among equal scores the name the query covers more of first. */
    fun getNewNgramSearchResult(word: String, langType: Int): ArrayList<Int> {
        val query = createBleuNgram(Utils.separateString(word, langType).joinToString(""))
        val station = MetroDataStorage.metroStation
        val scores = station.stationBleuNGrameArray.indices.map { i ->
            i to maxOf(score(query, station.stationBleuNGrameArray[i]), score(query, station.stationOriginalBleuNGrameArray[i]), score(query, station.stationExtraBleuNGrameArray[i]))
        }
        return scores.filter { it.second > 0 }.sortedByDescending { it.second }.mapTo(ArrayList()) { it.first }
    }

    private fun score(query: Array<Array<String>>, name: Array<Array<String>>): Double {
        var logSum = 0.0
        var orders = 0
        for (n in 0..2) {
            if (query[n].isEmpty()) continue
            val matched = matches(query[n], name[n])
            if (matched == 0) return 0.0
            logSum += ln(matched.toDouble() / query[n].size)
            orders++
        }
        if (orders == 0) return 0.0
        return exp(logSum / orders) + matches(query[0], name[0]).toDouble() / name[0].size / 1000
    }

    private fun matches(query: Array<String>, name: Array<String>): Int {
        val left = name.groupingBy { it }.eachCount().toMutableMap()
        return query.count { gram -> (left[gram] ?: 0).let { if (it > 0) left[gram] = it - 1; it > 0 } }
    }

    companion object {
        /** Rows of the name's 1-, 2- and 3-character n-grams, in order. */
        @JvmStatic
        fun createBleuNgram(name: String): Array<Array<String>> =
            Array(3) { n -> Array(maxOf(0, name.length - n)) { i -> name.substring(i, i + n + 1) } }
    }
}
