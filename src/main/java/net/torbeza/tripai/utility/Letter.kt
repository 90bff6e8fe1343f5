/*
 * Classifies a sentence by script. The init block walks its characters once, counting ASCII
 * digits, ASCII Latin letters, hiragana or katakana, CJK ideographs and listed punctuation, and
 * isAlphabet, isKana and isHanja compare those counts. The counts are set at construction and are
 * not recomputed if the list changes later.
 */
package net.torbeza.tripai.utility

import java.util.regex.Pattern

class Letter(val sentence: ArrayList<Char>) {

    constructor(sentence :String) : this(sentence.toCharArray().toCollection(ArrayList())){

    }


    var numberCount=0
    var alphabetCount=0
    var kanaCount=0 // 일본어
    var hanjaCount=0 // 한자
    var specialCharacterCount=0

    init{
        // Each character lands in at most one counter, tested in this order, and anything else,
        // such as Hangul, counts nowhere. Example: "Tokyo 東京" gives alphabetCount 5, hanjaCount 2
        // and specialCharacterCount 1 (the space), so isHanja is true and isAlphabet is false.
        for(c in sentence){
            // for number
            if(('0'<=c) && (c<='9')){
                numberCount++
            }else if(('a'<=c) && (c<='z') || ('A'<=c) && (c<='Z')){
                alphabetCount++
            }else if(isJapanese(c)){
                kanaCount++
            }
            else if(isHanja(c)){
                hanjaCount++
            }else{
                // A regex character class that matches one punctuation mark or a space, so an
                // accented letter such as é is counted nowhere.
                val special = "[{}\\[\\]/?. ,;:|)*~`!^\\-_+<>@#\$%&\\=('･·・\"]"
                if(Pattern.matches(special,c.toString().substring(0,1))){
                    specialCharacterCount++
                }
            }

        }
    }

    /**
     * Any ideograph rules this out. A tie between Latin letters and kana makes both this and
     * isKana false.
     */
    fun isAlphabet() = alphabetCount>0 && (alphabetCount>kanaCount)&&(hanjaCount<1)

    /**
     * Kana must strictly outnumber Latin letters: "abあいう" gives 3 > 2, so this is true.
     */
    fun isKana() = (kanaCount > alphabetCount) && (kanaCount>0) && (hanjaCount<1)

    fun isHanja() = hanjaCount>0

    fun isJapanese(c:Char) = (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.HIRAGANA)|| (Character.UnicodeBlock.of(c)==Character .UnicodeBlock.KATAKANA)

    fun isHanja(c:Char) = (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
                          (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
                          (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)



}
