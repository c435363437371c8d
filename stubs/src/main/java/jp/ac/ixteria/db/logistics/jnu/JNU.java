// Stand-in for jp.ac.ixteria.db.logistics.jnu.JNU of the EDB platform library: the list of Japan's
// national universities, repository record "JNU.List:all" =
// {"universities": [{"id": English name, "name": Japanese name, "afids": "id id ...", "auids": "id id ..."}, ...]}.
package jp.ac.ixteria.db.logistics.jnu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;

public class JNU {
  public static class Info {
    public String id, name;
    public Set<String> s_AFIDs = new HashSet<>(), s_AUIDs = new HashSet<>();

    public Info() {
    }
  }

  public static <T extends Info> List<T> getJNUList(Supplier<T> factory) throws IOException, UTLFException {
    List<T> list = new ArrayList<>();
    UTLF u = Logistics.getUTLFResolver().resolve(new UTLFId("JNU.List:all"));
    if (u == null) return list;
    for (UDict d : u.getContentDict().getObjectList(UDict.class, "universities")) {
      T info = factory.get();
      info.id = d.getText("id", null);
      info.name = d.getText("name", null);
      for (String a : d.getText("afids", "").split(" ")) if (!a.isEmpty()) info.s_AFIDs.add(a);
      for (String a : d.getText("auids", "").split(" ")) if (!a.isEmpty()) info.s_AUIDs.add(a);
      list.add(info);
    }
    return list;
  }
}
