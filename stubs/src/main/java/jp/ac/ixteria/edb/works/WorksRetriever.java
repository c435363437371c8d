// Stand-in for jp.ac.ixteria.edb.works.WorksRetriever of the EDB platform library: queries works of
// persons and organizations through EdbGate and keeps their EIDs.
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class WorksRetriever {
  protected static WorksManager manager;
  public static TableInfo tbl_person;
  protected EDB edb;
  public TableInfo tbl;

  // Must run before any retriever is made; collects all persons for tbl_person.
  public static void initialize(WorksManager mgr) {
    manager = mgr;
    tbl_person = new TableInfo("個人", "person");
    tbl_person.l_all = mgr.getEDB().getTupleEIDs("person");
  }

  protected WorksRetriever(TableInfo t) {
    tbl = t;
    edb = manager.getEDB();
  }

  public abstract void request(EdbDate2 period, EdbTuple tuple);
  public abstract void request(EdbDate2 period, EdbTuple tuple, boolean doQuery);
  public abstract void retrieve();
  public abstract void classify();
  public abstract void classify(boolean doClassify);
  public abstract List<String> getPersonXN();
  public abstract List<String> getOrganizationXN();
  public abstract EdbTableCondition baseCondition(EdbDate2 period);

  protected EIDSet[] createEIDSets(int n) {
    EIDSet[] sets = new EIDSet[n];
    for (int i = 0; i < n; i++) sets[i] = new EIDSet();
    return sets;
  }

  // Latin when the first title has letters and all of them are Latin; a Japanese language rules it out.
  protected boolean languageIsLatin(EdbTuple t, String languageXN, String titleXN) {
    EdbDatum lang = EdbTC.getFirstDatum(t.seek(languageXN));
    String ls = lang == null ? null : lang.getText();
    if (ls != null && (ls.contains("日本") || ls.contains("Japanese"))) return false;
    EdbDatum title = EdbTC.getFirstDatum(t.seek(titleXN));
    String s = title == null ? null : title.getText();
    if (s == null) return false;
    boolean letters = false;
    for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
      int c = s.codePointAt(i);
      if (!Character.isLetter(c)) continue;
      if (Character.UnicodeScript.of(c) != Character.UnicodeScript.LATIN) return false;
      letters = true;
    }
    return letters;
  }

  // Loads the works of the period into the EDB cache; in the background unless wait is set.
  public void prefetch(EdbDate2 period, boolean wait) {
    Retriever r = new Retriever();
    r.request(baseCondition(period));
    if (wait) load(r);
    else edb.startWorker(() -> load(r), 0);
  }
  private void load(Retriever r) {
    r.retrieve();
    for (EdbEID eid : r.getResultEIDList()) edb.getTuple(eid);
  }

  // Scopus article ids of the documents of the person's Scopus author profiles.
  protected Collection<Logistics.Id<Scopus.ArticleIdHandler>> retrieveScopusArticleIdsViaAUID(EdbPerson p) {
    Set<Logistics.Id<Scopus.ArticleIdHandler>> ids = new LinkedHashSet<>();
    for (Logistics.Id<Scopus.AuthorIdHandler> auid : p.getScopusIds()) {
      AuthorProfile prof = Author.idHandler.getProfile(auid);
      if (prof != null) ids.addAll(prof.getDocumentIds());
    }
    return ids;
  }

  // EIDs in ascending order; safe for concurrent adds and iteration.
  public static class EIDSet extends ConcurrentSkipListSet<EdbEID> {
    public EIDSet() { super(Comparator.comparingInt(EdbEID::get)); }
    public EIDSet(Collection<EdbEID> source) {
      this();
      addAll(source);
    }
  }

  // Queued EdbGate look requests; retrieve runs them and collects the resulting EIDs.
  public static class Retriever {
    private final List<EdbTableCondition> l_requests = new ArrayList<>();
    private final Set<EdbEID> s_results = new LinkedHashSet<>();
    private EdbDate latestUpdate;
    private boolean queried;

    public synchronized void request(EdbTableCondition c) {
      l_requests.add(c);
      queried = true;
    }
    public void retrieve() {
      List<EdbTableCondition> l;
      synchronized (this) {
        l = new ArrayList<>(l_requests);
        l_requests.clear();
      }
      EDB edb = manager.getEDB();
      for (EdbTableCondition c : l) edbgateLookResponsed(edb.egLook(c));
    }
    public void edbgateLookResponsed(EdbGate.Request req) {
      EDB edb = manager.getEDB();
      for (EdbEID eid : req.getResultEIDs()) {
        EdbTuple t = edb.getTuple(eid);
        update(eid, t == null ? null : t.getLastUpdate());
      }
    }
    private synchronized void update(EdbEID eid, EdbDate d) {
      s_results.add(eid);
      later(d);
    }
    private void later(EdbDate d) {
      if (d != null && (latestUpdate == null || latestUpdate.compareTo(d) < 0)) latestUpdate = d;
    }
    public void merge(Retriever other) {
      List<EdbEID> l;
      EdbDate d;
      boolean q;
      synchronized (other) {
        l = new ArrayList<>(other.s_results);
        d = other.latestUpdate;
        q = other.queried;
      }
      synchronized (this) {
        s_results.addAll(l);
        queried |= q;
        later(d);
      }
    }
    public synchronized boolean queried() { return queried; }
    public synchronized List<EdbEID> getResultEIDList() { return new ArrayList<>(s_results); }
    public synchronized EdbDate getLatestUpdateDate() { return latestUpdate; }
  }

  public static class TableInfo {
    public final String name;
    private final String xn;
    public List<EdbEID> l_all = new ArrayList<>();

    public TableInfo(String name, String xn) {
      this.name = name;
      this.xn = xn;
    }
    public EdbTable getTable() { return new EdbTable(xn); }
  }

  public static class WorkKind {
    public final int eid;
    public final String name, kname;

    public WorkKind(int eid, String name) { this(eid, null, name, name); }
    public WorkKind(int eid, String s, String name) { this(eid, s, name, name); }
    public WorkKind(int eid, String s, String name, String kname) {
      this.eid = eid;
      this.name = name;
      this.kname = kname != null ? kname : name;
    }
  }
}
