// Stand-in for jp.ac.ixteria.edb.tuple.EdbOrganization of the EDB platform library: an
// organization ("@.name", "@.parent", "@.period").
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import org.json.JSONObject;

public class EdbOrganization extends EdbTuple {
  public EdbOrganization(EDB edb, int eid, JSONObject record) { super(edb, eid, "organization", record); }

  // NULL for a top organization.
  public EdbEID getParent() { return EdbTC.getFirstValidEID(seek("@.parent")); }

  // The period the organization exists in; open at both ends when not recorded.
  public EdbDate2 getAvailablePeriod() {
    EdbDatum d = EdbTC.getFirstDatum(seek("@.period"));
    return d != null ? periodOf(d) : new EdbDate2(new EdbDate(0, 0, 0), new EdbDate(9999, 99, 99));
  }
}
