// Stand-in for jp.ac.ixteria.db.logistics.scopus.AuthorProfile of the EDB platform library: a Scopus
// author profile, record {"name": text, "areas": [{"code": "1702", "frequency": n}, ...],
// "documents": [{"ref": "Scopus.EID:<eid>"}, ...]}.
package jp.ac.ixteria.db.logistics.scopus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;

public class AuthorProfile {
  private final String name;
  private final Map<String, Integer> areas = new LinkedHashMap<>();
  private final List<Logistics.Id<Scopus.ArticleIdHandler>> documents = new ArrayList<>();

  AuthorProfile(UDict d) {
    name = d.getText("name", null);
    for (UDict a : d.getObjectList(UDict.class, "areas")) areas.put(a.getText("code", ""), (int) a.getInteger("frequency", 0));
    for (UReference r : d.getObjectList(UReference.class, "documents")) {
      documents.add(eid.idHandler.createId(r.getId().substring(r.getId().indexOf(':') + 1)));
    }
  }

  public boolean isAvailable() {
    return !areas.isEmpty();
  }

  public String getFullName() {
    return name;
  }

  public Collection<String> getSubjectAreaCodes() {
    return areas.keySet();
  }

  public int getFrequencyOnSubjectArea(String areaCode) {
    return areas.getOrDefault(areaCode, 0);
  }

  public Collection<Logistics.Id<Scopus.ArticleIdHandler>> getDocumentIds() {
    return documents;
  }
}
