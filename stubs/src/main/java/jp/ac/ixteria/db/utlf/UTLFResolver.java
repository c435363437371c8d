// Stand-in for jp.ac.ixteria.db.utlf.UTLFResolver of the EDB platform library: finds the UTLF
// record of an id.
package jp.ac.ixteria.db.utlf;

import java.io.IOException;

public interface UTLFResolver {
  // The record of the id, or null when there is none.
  UTLF resolve(UTLFId id) throws IOException, UTLFException;

  void setCacheCapacity(int n);
}
