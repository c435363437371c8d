// Stand-in for jp.ac.ixteria.edb.EdbEID of the EDB platform library: the id of an EDB object (a
// positive int; 0 = NULL). Equal to another EdbEID, or to an Integer, of the same value.
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.utlf.UTLFId;

public class EdbEID implements EdbEIDHolder {
  public static final EdbEID NULL = new EdbEID(0);
  private final int eid;

  public EdbEID(int eid) { this.eid = eid; }

  public int get() { return eid; }

  public EdbEID eid() { return this; }

  public boolean isValid() { return eid > 0; }

  public UTLFId createLogisticsId() { return EID.idHandler.createId(String.valueOf(eid)); }

  @Override
  public boolean equals(Object o) {
    return o instanceof EdbEID ? ((EdbEID) o).eid == eid : o instanceof Integer && (Integer) o == eid;
  }

  @Override
  public int hashCode() { return eid; }

  @Override
  public String toString() { return String.valueOf(eid); }
}
