package net.torbeza.tripai.utility

import java.util.regex.Pattern

/**
 * Tallies the characters of a sentence by script: digits, Latin letters, kana, CJK ideographs and
 * punctuation.
 */
class Letter(val sentence: ArrayList<Char>) {

    constructor(sentence :String) : this(sentence.toCharArray().toCollection(ArrayList())){

    }


    var numberCount=0
    var alphabetCount=0
    var knNhrCount=0 // 일본어
    var CJK_Hanja=0 // 한자
    var specialCharacterCount=0

    /**
     * Must stay below the counter declarations: Kotlin runs initializers in source order, so
     * counters declared later would reset to 0.
     */
    init{
        // The first matching test wins, so each character counts at most once; other scripts, such
        // as Hangul, count nowhere.
        for(i in sentence){
            // for number
            if(('0'<=i) && (i<='9')){
                numberCount++
            }else if(('a'<=i) && (i<='z') || ('A'<=i) && (i<='Z')){
                alphabetCount++
            }else if(isJapanese(i)){
                knNhrCount++
            }
            else if(isHanja(i)){
                CJK_Hanja++
            }else{
                val special = "[{}\\[\\]/?. ,;:|)*~`!^\\-_+<>@#\$%&\\=('･·・\"]"
                if(Pattern.matches(special,i.toString().substring(0,1))){
                    specialCharacterCount++
                }
            }

        }
    }

    /**
     * Any ideograph rules this out. A tie between Latin letters and kana makes both this and
     * isKnNHr false.
     */
    fun isAlphabet() = alphabetCount>0 && (alphabetCount>knNhrCount)&&(CJK_Hanja<1)

    fun isKnNHr() = (knNhrCount > alphabetCount) && (knNhrCount>0) && (CJK_Hanja<1)

    fun isHanja() = CJK_Hanja>0

    fun isJapanese(c:Char) = (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.HIRAGANA)|| (Character.UnicodeBlock.of(c)==Character .UnicodeBlock.KATAKANA)

    fun isHanja(c:Char) = (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
                          (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
                          (Character.UnicodeBlock.of(c)==Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)



}
