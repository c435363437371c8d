// Stand-in for jp.ac.ixteria.edb.tuple.EdbArticle of the EDB platform library: an article
// ("@.title", "@.author" (persons or names), "@.organization", "@.date", "@.kind", "@.language",
// "@.magazine", "@.issn", "@.doi", "@.scopus", "@.collaboration").
package jp.ac.ixteria.edb.tuple;

import java.util.HashSet;
import java.util.Set;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.doi.ID;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import org.json.JSONObject;

public class EdbArticle extends EdbTuple {
  public EdbArticle(EDB edb, int eid, JSONObject record) { super(edb, eid, "article", record); }

  public Iterable<EdbDatum> authors() { return seek("@.author"); }

  @Override
  public EdbCaption getCaption(int level) {
    EdbDatum d = EdbTC.getFirstDatum(seek("@.title"));
    return d != null ? d.getCaption(level) : super.getCaption(level);
  }

  // An unknown date is the start of year 0.
  public EdbDate getDate() {
    EdbDatum d = EdbTC.getFirstDatum(seek("@.date"));
    return d != null ? dateOf(d) : new EdbDate(0, 0, 0);
  }

  // EDB keeps no citation counts: unknown (-1).
  public int getCitation() { return -1; }

  public EdbEID getCollaboration() { return EdbTC.getFirstValidEID(seek("@.collaboration")); }

  public String getDOI() { return text("@.doi"); }

  public String getScopus() { return text("@.scopus"); }

  // The article's ISSN, else the print (or electronic) ISSN of its magazine.
  public String getISSN() {
    String issn = text("@.issn");
    EdbMagazine m = edb.getTuple(EdbMagazine.class, EdbTC.getFirstValidEID(seek("@.magazine")));
    if (issn != null || m == null) return issn;
    return m.getPISSN() != null ? m.getPISSN() : m.getEISSN();
  }

  // A new set of the article's Scopus id, DOI and EDB id.
  public Set<Logistics.Id> getLogisticsIds() {
    Set<Logistics.Id> s = new HashSet<>();
    String scopus = getScopus(), doi = getDOI();
    if (scopus != null) s.add(eid.idHandler.createId(scopus));
    if (doi != null) s.add(ID.idHandler.createId(doi));
    if (eidIsValid()) s.add(EID.idHandler.createId(String.valueOf(eid().get())));
    return s;
  }
}
