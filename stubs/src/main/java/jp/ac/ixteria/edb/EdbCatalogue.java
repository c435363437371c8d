// Stand-in for jp.ac.ixteria.edb.EdbCatalogue of the EDB platform library: EIDs with their tuples.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

public class EdbCatalogue {
  private final List<EdbEID> eids = new ArrayList<>();
  private final List<EdbTuple> tuples = new ArrayList<>();

  public void add(EdbEID eid, EdbTuple t) {
    eids.add(eid);
    tuples.add(t);
  }

  public List<EdbEID> eidList() { return eids; }

  public EdbTuple getObject(int index) { return tuples.get(index); }

  public int size() { return eids.size(); }
}
