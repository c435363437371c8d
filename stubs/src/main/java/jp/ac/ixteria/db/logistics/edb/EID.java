// Stand-in for jp.ac.ixteria.db.logistics.edb.EID of the EDB platform library: EDB EIDs, kind
// "EDB.EID".
package jp.ac.ixteria.db.logistics.edb;

import jp.ac.ixteria.db.logistics.Logistics;

public class EID {
  public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("EDB.EID", "http://web.example/edb/EID/") {};
}
