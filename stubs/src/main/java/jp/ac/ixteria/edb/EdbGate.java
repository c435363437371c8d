// Stand-in for jp.ac.ixteria.edb.EdbGate of the EDB platform library: the query gate; EDB.egLook
// answers a request in memory.
package jp.ac.ixteria.edb;

import java.util.List;

public class EdbGate {
  public static class Request {
    private final List<EdbEID> result;

    Request(List<EdbEID> result) { this.result = result; }

    public List<EdbEID> getResultEIDs() { return result; }
  }
}
