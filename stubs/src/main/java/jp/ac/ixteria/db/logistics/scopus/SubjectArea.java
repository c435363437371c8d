// Stand-in for jp.ac.ixteria.db.logistics.scopus.SubjectArea of the EDB platform library: a Scopus
// (ASJC) subject area, record {"code": "1702", "name": text, "subject": {"ref": "Scopus.Subject:1700"}}.
package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;

public class SubjectArea {
  private final UDict dict;

  // Registers the area with its subject: the given one, or (null) the one the record names.
  public SubjectArea(UTLF u, Subject subject) {
    dict = u.getContentDict();
    if (subject == null) {
      for (UReference r : dict.getObjectList(UReference.class, "subject")) subject = Subject.find(new UTLFId(r));
    }
    if (subject != null) subject.register(this);
  }

  public UTLFId getId() {
    return new UTLFId("Scopus.SubjectArea:" + getCode(""));
  }

  public String getCode(String defaultValue) {
    return dict.getText("code", defaultValue);
  }

  public String getName(String defaultValue) {
    return dict.getText("name", defaultValue);
  }
}
