// Stand-in for jp.ac.ixteria.db.common.ChronoUtility of the EDB platform library: date-time helpers.
package jp.ac.ixteria.db.common;

import java.time.LocalDateTime;

public class ChronoUtility {
  public static LocalDateTime nowAsLocalDateTime() {
    return LocalDateTime.now();
  }
}
