// Stand-in for jp.ac.ixteria.edb.EdbDate of the EDB platform library: a date whose month or day 0
// marks the start (unknown part) and 99 the end of the year or month, so y/0/0 is the start of
// year y, y/99/99 its end, y/4/0 the start of April and y/3/99 the end of March.
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.utlf.content.UDate;

public class EdbDate implements Comparable<EdbDate> {
  private final int y, m, d;

  public EdbDate(int year, int month, int day) { y = year; m = month; d = day; }

  public EdbDate(UDate u) { this(u.getYear(), u.getMonth(), u.getDay()); }

  // "2019-06-15", "2019-04-00" or "2019"; missing parts are 0.
  static EdbDate parse(String s) {
    String[] p = s.split("-");
    return new EdbDate(Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0, p.length > 2 ? Integer.parseInt(p[2]) : 0);
  }

  public int year() { return y; }

  public int month() { return m; }

  // yyyymmdd: the markers make 0 sort before every month/day and 99 after it.
  public int intValue() { return y * 10000 + m * 100 + d; }

  public int compareTo(EdbDate o) { return Integer.compare(intValue(), o.intValue()); }

  public static boolean isOverlap(EdbDate from1, EdbDate to1, EdbDate from2, EdbDate to2) {
    return from1.compareTo(to2) <= 0 && from2.compareTo(to1) <= 0;
  }

  // "2019-06-15", "2019-04" (day unknown or a marker), "2019" (month unknown or a marker).
  @Override
  public String toString() {
    if (m < 1 || m > 12) return String.valueOf(y);
    return String.format(d < 1 || d > 31 ? "%d-%02d" : "%d-%02d-%02d", y, m, d);
  }
}
