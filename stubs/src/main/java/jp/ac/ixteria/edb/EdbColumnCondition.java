// Stand-in for jp.ac.ixteria.edb.EdbColumnCondition of the EDB platform library: a condition on the
// datums of one "@.x" path: a date within a period, or a reference to an EID.
package jp.ac.ixteria.edb;

public class EdbColumnCondition extends EdbCondition {
  private final String xpath;
  private final EdbDate2 period;
  private final EdbEID eid;

  private EdbColumnCondition(String xpath, EdbDate2 period, EdbEID eid) {
    this.xpath = xpath;
    this.period = period;
    this.eid = eid;
  }

  public static EdbColumnCondition createCondition(EdbTable t, String xpath, EdbDate2 period) {
    return new EdbColumnCondition(xpath, period, null);
  }

  public static EdbColumnCondition createCondition(EdbTable t, String xpath, EdbEID eid) {
    return new EdbColumnCondition(xpath, null, eid);
  }

  boolean matches(EdbTuple t) {
    for (EdbDatum d : t.seek(xpath)) {
      if (period != null ? period.isInner(d.date()) : eid.equals(d.eid())) return true;
    }
    return false;
  }
}
