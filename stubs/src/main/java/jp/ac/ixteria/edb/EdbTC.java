// Stand-in for jp.ac.ixteria.edb.EdbTC of the EDB platform library: helpers over the datums that
// EdbTuple.seek finds.
package jp.ac.ixteria.edb;

import java.util.List;

public class EdbTC {
  public static EdbDatum getFirstDatum(List<EdbDatum> s) { return s.isEmpty() ? null : s.get(0); }

  public static EdbEID getFirstValidEID(List<EdbDatum> s) {
    for (EdbDatum d : s) if (d.eidIsValid()) return d.eid();
    return EdbEID.NULL;
  }
}
