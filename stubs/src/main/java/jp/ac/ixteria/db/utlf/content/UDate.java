// Stand-in for jp.ac.ixteria.db.utlf.content.UDate of the EDB platform library: a date, written
// {"date": "YYYY-MM-DD"}.
package jp.ac.ixteria.db.utlf.content;

import org.json.JSONObject;

public class UDate extends UObject {
  private final int year, month, day;

  public UDate(int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public int getYear() {
    return year;
  }

  public int getMonth() {
    return month;
  }

  public int getDay() {
    return day;
  }

  Object json() {
    return new JSONObject().put("date", toString());
  }

  @Override
  public String toString() {
    return String.format("%04d-%02d-%02d", year, month, day);
  }
}
