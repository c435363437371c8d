// Stand-in for jp.ac.ixteria.db.logistics.TUIR of the EDB platform library: the institutional
// repository's articles, listed in the repository record "TUIR.List:articles":
// {"articles": [{"edb": {"ref": "EDB.EID:<eid>"}, "id": "<repository id>"}, ...]}.
package jp.ac.ixteria.db.logistics;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;

public class TUIR {
  private static final Map<UTLFId, Logistics.Id> articles = new ConcurrentHashMap<>();

  public static void retrieveArticleList() throws IOException, UTLFException {
    UTLF u = Logistics.getUTLFResolver().resolve(new UTLFId("TUIR.List:articles"));
    if (u == null) return;
    for (UDict d : u.getContentDict().getObjectList(UDict.class, "articles")) {
      for (UReference r : d.getObjectList(UReference.class, "edb")) {
        articles.put(new UTLFId(r), ArticleID.idHandler.createId(d.getText("id", "")));
      }
    }
  }

  // The repository id of an EDB article, or null.
  public static Logistics.Id retrieveArticleID(UTLFId edbArticleLogisticsId) {
    return articles.get(edbArticleLogisticsId);
  }
}
