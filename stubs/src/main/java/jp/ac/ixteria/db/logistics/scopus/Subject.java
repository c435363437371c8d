// Stand-in for jp.ac.ixteria.db.logistics.scopus.Subject of the EDB platform library: a Scopus (ASJC)
// subject. The repository record "Scopus.SubjectList:ASJC" lists the subjects
// ({"subjects": [{"ref": "Scopus.Subject:1700"}, ...]}); a subject's record is
// {"code": "1700", "abbreviation": "COMP", "name": text, "areas": [{"ref": "Scopus.SubjectArea:1702"}, ...]}.
package jp.ac.ixteria.db.logistics.scopus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;

public class Subject {
  private static List<Subject> list;
  private final UTLFId id;
  private final UDict dict;
  private final Map<String, SubjectArea> areas = new LinkedHashMap<>();

  private Subject(UTLFId id, UDict dict) {
    this.id = id;
    this.dict = dict;
  }

  public static synchronized Iterable<Subject> getList() {
    if (list == null) {
      list = new ArrayList<>();
      try {
        UTLF u = Logistics.getUTLFResolver().resolve(new UTLFId("Scopus.SubjectList:ASJC"));
        for (UReference r : u.getContentDict().getObjectList(UReference.class, "subjects")) {
          UTLFId sid = new UTLFId(r);
          list.add(new Subject(sid, Logistics.getUTLFResolver().resolve(sid).getContentDict()));
        }
      } catch (IOException | UTLFException ex) {
        System.err.println(ex);
      }
    }
    return list;
  }

  static Subject find(UTLFId id) {
    for (Subject s : getList()) if (s.id.equals(id)) return s;
    return null;
  }

  public UTLFId getId() {
    return id;
  }

  public String getCode(String defaultValue) {
    return dict.getText("code", defaultValue);
  }

  public String getAbbreviation(String defaultValue) {
    return dict.getText("abbreviation", defaultValue);
  }

  public String getName(String defaultValue) {
    return dict.getText("name", defaultValue);
  }

  public Iterable<UTLFId> getAreaIds() {
    List<UTLFId> ids = new ArrayList<>();
    for (UReference r : dict.getObjectList(UReference.class, "areas")) ids.add(new UTLFId(r));
    return ids;
  }

  // The areas registered by SubjectArea; when none are, the areas of the record are loaded.
  public synchronized Iterable<SubjectArea> getAreas() {
    if (areas.isEmpty()) {
      try {
        for (UTLFId aid : getAreaIds()) new SubjectArea(Logistics.getUTLFResolver().resolve(aid), this);
      } catch (IOException | UTLFException ex) {
        System.err.println(ex);
      }
    }
    return new ArrayList<>(areas.values());
  }

  synchronized void register(SubjectArea area) {
    areas.put(area.getCode(""), area);
  }
}
