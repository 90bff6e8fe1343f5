/*
 * Checked exception with an optional message; callers must catch or declare it.
 */
package com.github.cyranor.hangulparser;

public class HangulParserException extends Exception {
  public HangulParserException() {
    super();
  }

  public HangulParserException(String message) {
    super(message);
  }
}
