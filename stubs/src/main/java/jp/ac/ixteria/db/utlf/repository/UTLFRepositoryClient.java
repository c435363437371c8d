// Stand-in for jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient of the EDB platform library.
// The repository is a folder of UTLF files (*.utlf, JSON); the top dictionary of each file maps an
// id text ("<kind>:<local id>") to the record of that id, a dictionary.
package jp.ac.ixteria.db.utlf.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;

public class UTLFRepositoryClient {
  private final List<UDict> files = new ArrayList<>();

  public UTLFRepositoryClient(File dir) throws IOException, UTLFException {
    File[] fs = dir.listFiles((d, n) -> n.endsWith(".utlf"));
    if (fs == null) throw new IOException("repository folder not found: " + dir);
    Arrays.sort(fs);
    for (File f : fs) files.add(new UTLF(f).getContentDict());
  }

  UTLF retrieve(String id) {
    for (UDict d : files) {
      for (UDict record : d.getObjectList(UDict.class, id)) {
        UTLF u = new UTLF();
        u.setContent(new UTLFContent(record));
        return u;
      }
    }
    return null;
  }
}
