// Stand-in for jp.ac.ixteria.db.common.TextUtility of the EDB platform library: text helpers.
package jp.ac.ixteria.db.common;

import java.text.Normalizer;
import java.util.Locale;

public class TextUtility {
  // false: full-width letters, digits and signs (and the ideographic space) become ASCII, the text
  // is trimmed; true: printable ASCII becomes full-width.
  public static String textConversion(String s, boolean wide) {
    if (s == null) {
      return null;
    }
    if (!wide) {
      return Normalizer.normalize(s, Normalizer.Form.NFKC).trim();
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      sb.append(c == ' ' ? '\u3000' : c > ' ' && c < 0x7f ? (char) (c - 0x21 + 0xff01) : c);
    }
    return sb.toString();
  }

  public static String textFromLong3g(long v) {
    return String.format(Locale.ROOT, "%,d", v);
  }

  public static String textFromReal(int fractions, double v) {
    return String.format(Locale.ROOT, "%." + fractions + "f", v);
  }

  public static String textFromReal3g(int fractions, double v) {
    return String.format(Locale.ROOT, "%,." + fractions + "f", v);
  }

  public static boolean textIsISSN(String s) {
    return s != null && s.matches("\\d{4}-\\d{3}[\\dXx]");
  }

  public static boolean textIsValid(CharSequence s) {
    return s != null && s.length() > 0;
  }

  // 0 for null or text that is not an integer.
  public static int textToInteger(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NullPointerException | NumberFormatException e) {
      return 0;
    }
  }
}
