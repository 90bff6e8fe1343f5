package com.github.cyranor.hangulparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a Hangul syllable (U+AC00..U+D7A3) into compatibility jamo in the order they are typed.
 * Compound vowels and final clusters split into their typed jamo too (과 -> ㄱ ㅗ ㅏ,
 * 닭 -> ㄷ ㅏ ㄹ ㄱ), so a syllable still being typed is a prefix of the finished one.
 */
public class HangulParser {
  private static final String CHOSEONG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
  private static final String[] JUNGSEONG = {
      "ㅏ", "ㅐ", "ㅑ", "ㅒ", "ㅓ", "ㅔ", "ㅕ", "ㅖ", "ㅗ", "ㅗㅏ", "ㅗㅐ",
      "ㅗㅣ", "ㅛ", "ㅜ", "ㅜㅓ", "ㅜㅔ", "ㅜㅣ", "ㅠ", "ㅡ", "ㅡㅣ", "ㅣ"};
  private static final String[] JONGSEONG = {
      "", "ㄱ", "ㄲ", "ㄱㅅ", "ㄴ", "ㄴㅈ", "ㄴㅎ", "ㄷ", "ㄹ", "ㄹㄱ", "ㄹㅁ", "ㄹㅂ", "ㄹㅅ", "ㄹㅌ",
      "ㄹㅍ", "ㄹㅎ", "ㅁ", "ㅂ", "ㅂㅅ", "ㅅ", "ㅆ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ"};

  /**
   * Throws for any character that is not a complete syllable, a lone jamo included.
   */
  public static List<String> disassemble(char hangul) throws HangulParserException {
    if (hangul < 0xAC00 || hangul > 0xD7A3) {
      throw new HangulParserException("not a Hangul syllable: " + hangul);
    }
    int code = hangul - 0xAC00;
    List<String> jamo = new ArrayList<String>();
    jamo.add(String.valueOf(CHOSEONG.charAt(code / (21 * 28))));
    for (char c : (JUNGSEONG[code / 28 % 21] + JONGSEONG[code % 28]).toCharArray()) {
      jamo.add(String.valueOf(c));
    }
    return jamo;
  }
}
