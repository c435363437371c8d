// Stand-in for jp.ac.ixteria.edb.tuple.EdbMagazine of the EDB platform library: a journal
// ("@.name", "@.pissn", "@.eissn").
package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTuple;
import org.json.JSONObject;

public class EdbMagazine extends EdbTuple {
  public EdbMagazine(EDB edb, int eid, JSONObject record) { super(edb, eid, "magazine", record); }

  public String getPISSN() { return text("@.pissn"); }

  public String getEISSN() { return text("@.eissn"); }
}
