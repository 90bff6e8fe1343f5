/*
 * Loads five stations into the shared MetroDataStorage once for the class, then checks which
 * station index NgramSearcher ranks first for Korean, kana, Chinese and English queries. Each
 * station has three names, aligned by index across the three arrays passed to initBleuArray.
 */
package net.torbeza.tripai.utility

import net.torbeza.tripai.new_struct.MetroStation
import net.torbeza.tripai.struct.MetroDataStorage
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

class NgramSearcherTest {

    companion object {
        /**
         * A Korean-language app: local names in Korean, original names in the city's language (as
         * the data file stores them: separateString units joined), extra names as written.
         */
        @BeforeClass
        @JvmStatic
        fun loadStations() {
            MetroDataStorage.langType = 1
            MetroDataStorage.metroStation = MetroStation(ByteArray(6 * 5)).init()
            // Stores a name as the data file does, with the units from separateString joined back
            // together.
            val stored = { name: String, lang: Int -> Utils.separateString(name, lang).joinToString("") }
            MetroDataStorage.metroStation.initBleuArray(
                arrayOf("강남", "강남구청", "광화문", "오기쿠보", "타이베이역").map { stored(it, 1) }.toTypedArray(),
                arrayOf("", "", "", stored("荻窪", 5), stored("台北車站", 3)),
                arrayOf("강남역", "Gangnam-gu Office", "Gwanghwamun", "", "Taipei Main Station")
            )
        }

        /**
         * first throws when the search gives nothing, so a test with no match fails here.
         */
        private fun first(word: String, langType: Int) = NgramSearcher().getNewNgramSearchResult(word, langType).first()
    }

    @Test
    fun fullPartialAndMidSyllableKoreanFindTheStationFirst() {
        assertEquals(0, first("강남", 1))
        assertEquals(1, first("강남구", 1))
        // The query stops inside the last syllable and still finds station 0.
        assertEquals(0, first("강나", 1))
        // A single syllable that only begins the first syllable of 광화문 still ranks that station
        // first.
        assertEquals(2, first("고", 1))
    }

    @Test
    fun kanaFindsTheKanjiOriginalName() {
        // The app language is Korean, yet kana finds the station whose original name is in kanji.
        assertEquals(3, first("おぎくぼ", 1))
        assertEquals(3, first("おぎ", 1))
    }

    @Test
    fun chineseAndEnglishFindTheStationFirstInAnyCase() {
        assertEquals(4, first("台北車站", 3))
        assertEquals(4, first("台北", 3))
        assertEquals(1, first("Gangnam-gu Office", 4))
        // English matching ignores case, here for upper case and below for lower case.
        assertEquals(2, first("GWANGHWA", 4))
        assertEquals(4, first("taipei main", 4))
    }

    @Test
    fun eachStationComesOnceAndAQueryMatchingNothingGivesNone() {
        // Station 0 matches by its local and its extra name.
        assertEquals(listOf(0, 1), NgramSearcher().getNewNgramSearchResult("강남", 1))
        // A query that matches nothing gives an empty list, not an error.
        assertEquals(emptyList<Int>(), NgramSearcher().getNewNgramSearchResult("서울", 1))
    }
}
