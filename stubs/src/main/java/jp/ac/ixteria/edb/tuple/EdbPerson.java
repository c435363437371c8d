// Stand-in for jp.ac.ixteria.edb.tuple.EdbPerson of the EDB platform library: a person
// ("@.surname"/"@.givenname" captions, "@.title" and "@.affiliation" with periods, "@.degree",
// "@.scopus" AUIDs). A title tuple with a "teacher" key is a teacher's title.
package jp.ac.ixteria.edb.tuple;

import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import org.json.JSONObject;

public class EdbPerson extends EdbTuple {
  // type 0 = regular teacher (本務), 1 = concurrent teacher (併任), 2 = other member (その他).
  public static class Affiliation {
    public final EdbEID organization;
    public final int type;
    public final EdbDate2 period;

    Affiliation(EdbEID organization, int type, EdbDate2 period) {
      this.organization = organization;
      this.type = type;
      this.period = period;
    }
  }

  public EdbPerson(EDB edb, int eid, JSONObject record) { super(edb, eid, "person", record); }

  public List<Affiliation> getAffiliations() {
    List<Affiliation> l = new ArrayList<>();
    for (EdbDatum d : seek("@.affiliation")) l.add(new Affiliation(d.eid(), typeOf(d), periodOf(d)));
    return l;
  }

  public EdbEID getDegree() { return EdbTC.getFirstValidEID(seek("@.degree")); }

  public Iterable<EdbEID> getExpand() { return List.of(eid()); }

  public Iterable<Logistics.Id<Scopus.AuthorIdHandler>> getScopusIds() {
    List<Logistics.Id<Scopus.AuthorIdHandler>> l = new ArrayList<>();
    for (EdbDatum d : seek("@.scopus")) l.add(Author.idHandler.createId(d.getText()));
    return l;
  }

  // The title held within the period (the latest one starting there), or NULL.
  public EdbEID getTitle(EdbDate from, EdbDate to) {
    EdbDatum t = null;
    EdbDate2 p = new EdbDate2(from, to);
    for (EdbDatum d : seek("@.title")) {
      if (periodOf(d).isOverlap(p) && (t == null || periodOf(d).getDateFrom().compareTo(periodOf(t).getDateFrom()) > 0)) t = d;
    }
    return t == null ? EdbEID.NULL : t.eid();
  }

  // Whether the person holds a teacher's title within the period.
  public boolean isTeacher(EdbDate2 period) {
    for (EdbDatum d : seek("@.title")) {
      EdbTuple t = edb.getTuple(d.eid());
      if (t != null && !t.seek("@.teacher").isEmpty() && periodOf(d).isOverlap(period)) return true;
    }
    return false;
  }

  // Main: "surname givenname"; sub: the affiliation held at present (else the first one) as
  // organization names below the top joined by "/", e.g. "理工学部/情報工学科".
  @Override
  public EdbCaption getCaption(int level) {
    EdbCaption s = EdbTC.getFirstDatum(seek("@.surname")).getCaption(), g = EdbTC.getFirstDatum(seek("@.givenname")).getCaption();
    EdbDatum a = null;
    for (EdbDatum d : seek("@.affiliation")) if (a == null || d.atPresent() && !a.atPresent()) a = d;
    String sub = null;
    for (EdbOrganization o = a == null ? null : edb.getOrganization(a.eid()); o != null; o = edb.getOrganization(o.getParent())) {
      if (sub != null && !o.getParent().isValid()) break;
      String n = o.getCaption(level).getMainJapanese();
      sub = sub == null ? n : n + "/" + sub;
    }
    return new EdbCaption(s.getMainJapanese() + " " + g.getMainJapanese(), s.getMainEnglish() + " " + g.getMainEnglish(), sub);
  }
}
