/*
 * Gathers the works, here articles, found for a person or organization in a date period, then
 * counts them per kind and optionally in a second per-kind tally that languageIsLatin filters;
 * tallies can be merged across instances. A request builds two table conditions, one over the
 * asked period and one clipped to the shared workPeriod, and hands them to two retrievers.
 * classify() then retrieves, walks only the clipped results and files each tuple's EID under its
 * kind. Both retrievers schedule metric resolution for each article whose EID is new to a static
 * set shared by all instances. initialize must run first, since it sets workPeriod.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksRetriever;

public abstract class Works<T extends EdbTuple> extends WorksRetriever {
  /**
   * One EID set per entry of kinds, matched by index; an EID lands in set k when its kind equals
   * kinds[k].
   */
  protected WorksRetriever.EIDSet[] s_kind;
  boolean checkLatin = false;
  /**
   * Created only when checkLatin is true and null otherwise, so every read is guarded by
   * checkLatin.
   */
  protected WorksRetriever.EIDSet[] s_kind_latin;
  Kind[] kinds;
  /**
   * Static and shared by every instance; stays null until initialize runs.
   */
  static EdbDate2 workPeriod;

  static final int EID_CATEGORY_Education = 147935;
  static final int EID_CATEGORY_Research = 147936;
  static final int EID_CATEGORY_SocialContribution = 147937;
  static final int EID_CATEGORY_Management = 147940;
  static final int EID_CATEGORY_Support = 147941;
  static final int EID_CATEGORY_Diagnosis = 147942;

  public static void initialize(WorksManager mgr) {
    // manager is read on the next line, so the base initialization comes first.
    WorksRetriever.initialize(mgr);
    workPeriod = manager.getPeriod();
    // A throwaway Article instance prefetches over the whole work period before any real request
    // is made.
    new Article().prefetch(workPeriod, false);
  }
  
  /**
   * Synchronized because the resolver callbacks and workers may touch it from several threads; it
   * is never cleared here, so an EID is handled at most once for the life of the class.
   */
  static Set<EdbEID> s_metricsResolved_eid = Collections.synchronizedSet(new HashSet<>());
  
  WorksRetriever.Retriever wr_all;
  WorksRetriever.Retriever wr_works;
  class MyRetriever extends WorksRetriever.Retriever {
    @Override
    public void edbgateLookResponsed(EdbGate.Request req) {
      super.edbgateLookResponsed(req);
      EdbCatalogue ca = edb.egLook_scan(req);
      if ((ca == null) || (ca.size() == 0)) return;
      for (EdbEID eid : ca.eidList()) {
        // add both tests and inserts in one atomic step, so two retrievers seeing the same EID
        // schedule only one worker.
        if (! s_metricsResolved_eid.add(eid)) continue; // already touched
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) continue;
        if (! tuple.isArticle()) continue;
        EdbArticle article = (EdbArticle) tuple;
        // Resolution runs on a worker, so this callback returns without waiting for Scopus
        // lookups.
        edb.startWorker(()->{
          if (EdbReport.journalMetricResolver != null) {
            EdbReport.journalMetricResolver.resolveScopus(article);
          }
          // Per-article Scopus metrics are resolved here only when no extrdbCluster is configured;
          // journal metrics are resolved either way.
          if (Logistics.extrdbCluster == null) {
            if (EdbReport.articleMetricResolver_scopus != null) {
              String scopusid = article.getScopus();
              if (TextUtility.textIsValid(scopusid)) {
                EdbReport.articleMetricResolver_scopus.resolve(scopusid);
              }
            }
          }
        }, 0);
      }
    }
  }
  
  /**
   * wr_all gets conditions over the full requested period, wr_works over the part that overlaps
   * workPeriod; only wr_works results are classified.
   */
  Works(TableInfo tbl, Kind[] ks, boolean chkLatin) {
    super(tbl);
    kinds = ks;
    wr_all = new MyRetriever();
    wr_works = new MyRetriever();
    s_kind = createEIDSets(kinds.length);
    checkLatin = chkLatin;
    if (checkLatin) s_kind_latin = createEIDSets(kinds.length);
  }
  
  /**
   * Plain union of the kind sets and of wr_all; wr_works is not merged. It assumes both instances
   * have the same number of kinds.
   */
  void merge(Works<T> w) {
    wr_all.merge(w.wr_all);
    for (int k = 0; k < kinds.length; k++) {
      s_kind[k].addAll(w.s_kind[k]);
    }
    // Latin sets are merged only when both sides keep them, because s_kind_latin is null
    // otherwise.
    if (checkLatin && w.checkLatin) {
      for (int k = 0; k < kinds.length; k++) {
        s_kind_latin[k].addAll(w.s_kind_latin[k]);
      }
    }
  }
  
  /**
   * Like merge(w), but an EID is added only if it is not already present and its tuple falls
   * inside period; the present check comes first, so known EIDs are never fetched.
   */
  void merge(EdbDate2 period, Works<T> w) {
    wr_all.merge(w.wr_all);
    for (int k = 0; k < kinds.length; k++) {
      // Iterates over a copy of the source set rather than the set itself.
      for (EdbEID eid : new ArrayList<EdbEID>(w.s_kind[k])) {
        if ((! s_kind[k].contains(eid)) && this.isInPeriod(this.castWork(edb.getTuple(eid)), period)) s_kind[k].add(eid);
      }
    }
    if (checkLatin && w.checkLatin) {
      for (int k = 0; k < kinds.length; k++) {
        for (EdbEID eid : new ArrayList<EdbEID>(w.s_kind_latin[k])) {
          if ((! s_kind_latin[k].contains(eid)) && this.isInPeriod(this.castWork(edb.getTuple(eid)), period)) s_kind_latin[k].add(eid);
        }
      }
    }
  }  

  abstract boolean isInPeriod(T work, EdbDate2 period);
  
  // 指定範囲の著作を抽出
  abstract void requestWorks(EdbDate2 period, EdbCondition condition, boolean doQuery);
  abstract void requestPerson(EdbDate2 period, EdbPerson person, boolean doQuery);
  abstract void requestOrganization(EdbDate2 period, EdbOrganization organization, boolean doQuery);
  @Override public void request(EdbDate2 period, EdbTuple tuple) { request(period, tuple, true); }
  /**
   * Tuples that are neither persons nor organizations are ignored without error.
   */
  @Override public void request(EdbDate2 period, EdbTuple tuple, boolean doQuery) {
    if (tuple.isPerson()) requestPerson(period, (EdbPerson) tuple, doQuery);
    else if (tuple.isOrganization()) {
      requestOrganization(period, (EdbOrganization) tuple, doQuery);
    }
  }
  
  @Override
  public void retrieve() {
    wr_all.retrieve();
    wr_works.retrieve();
  }
  
  abstract T castWork(EdbTuple tuple);
  
  abstract void classifyWork(T work);
  @Override
  public void classify() { classify(true); }
  @Override
  public void classify(boolean doClassify) {
    retrieve();
    // Nothing is classified unless wr_works actually issued a query, for example when doQuery was
    // false or the period missed workPeriod.
    if (wr_works.queried()) {
      for (EdbEID eid : wr_works.getResultEIDList()) {
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) continue;
        // mapping() runs before classifyWork reads the tuple's fields.
        tuple.mapping();
        classifyWork(castWork(tuple));
      }
    }
  }
  
  /**
   * Adds only positive citation counts: results 3, -1 and 0 give 3. An EID in several kind sets is
   * counted once per set.
   */
  int countTimesCited(ExtDBArticleResolver tcr) {
    int timesCited = 0;
    for (int k = 0; k < kinds.length; k++) {
      for (EdbEID eid : s_kind[k]) {
        int c = tcr.resolveCitation(edb.getArticle(eid));
        if (c > 0) timesCited += c;
      }
    }
    return timesCited;
  }

  int getSum() {
    int sum = 0;
    for (int k = 0; k < kinds.length; k++) {
      sum += s_kind[k].size();
    }
    return sum;
  }
  
  /**
   * Returns 0 when Latin tallies are not kept instead of reading the null array.
   */
  int getLatinSum() {
    if (! checkLatin) return 0;
    int sum = 0;
    for (int k = 0; k < kinds.length; k++) {
      sum += s_kind_latin[k].size();
    }
    return sum;
  }
  
  EdbDate getLatestUpdate() { return wr_all.getLatestUpdateDate(); }
 
  public static class Kind extends WorkKind {
    public Kind(int id, String n) {
      super(id, n);
    }
    public Kind(int id, String s, String n) {
      super(id, s, n);
    }
    public Kind(int id, String s, String n, String kn) {
      super(id, s, n, kn);
    }
  }
  
  /**
   * With doQuery false nothing is sent, though the overloads below have still added their
   * conditions.
   */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon, boolean doQuery) {
    if (doQuery) wr_all.request(tcon_all);
    if (doQuery) wr_works.request(tcon);
  }
  /**
   * Mutates the caller's conditions; tcon is null when the period does not overlap workPeriod, and
   * then only tcon_all receives c.
   */
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon, EdbCondition c, boolean doQuery) {
    tcon_all.addCondition(c);
    if (tcon != null) tcon.addCondition(c);
    requestExec(tcon_all, tcon, doQuery);
  }
  void requestExec(EdbTableCondition tcon_all, EdbTableCondition tcon, EdbCondition[] c, boolean doQuery) {
    tcon_all.addConditions(c);
    if (tcon != null) tcon.addConditions(c);
    requestExec(tcon_all, tcon, doQuery);
  }
  
  static class Article extends Works<EdbArticle> {
    static TableInfo myTbl = new TableInfo("著作", "article");

    /**
     * Array order fixes the index used in s_kind and s_kind_latin, so reordering changes which set
     * each kind fills.
     */
    static Kind[] myKinds = new Kind[] {
        new Kind (10443, "学術論文 (審査論文)"),
        new Kind (60752, "学術論文 (紀要その他)"),
        new Kind (10444, "学術レター"),
        new Kind (10445, "総説・解説"),
        new Kind (10446, "国際会議")
    };
    
    Article() { super(myTbl, myKinds, true); }
    @Override public List<String> getPersonXN() { return Arrays.asList(new String[] {"@.author"}); }
    @Override public List<String> getOrganizationXN() { return Arrays.asList(new String[] { "@.organization" }); }
    // get condition (always with period)
    @Override public EdbTableCondition baseCondition(EdbDate2 period) {
      return new EdbTableCondition(myTbl.getTable(), EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", period));
    }
    @Override void requestWorks(EdbDate2 period, EdbCondition condition, boolean doQuery) {
      EdbTableCondition tcon_all = this.baseCondition(period);
      EdbDate2 p2 = workPeriod;
      // If period runs from A to C and workPeriod from B to D with A < B < C < D, tcon covers B to
      // C; with no overlap tcon is null.
      EdbTableCondition tcon = p2.isOverlap(period) ? this.baseCondition(p2.intersection(period)) : null;
      this.requestExec(tcon_all, tcon, condition, doQuery);
    }
    @Override void requestPerson(EdbDate2 period, EdbPerson p, boolean doQuery) {
      this.requestWorks(period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.author", p.eid()), doQuery);
      // Scopus ids for the person are gathered whatever doQuery says.
      this.retrieve_scopus_eids(period, p);
    }
    @Override void requestOrganization(EdbDate2 period, EdbOrganization o, boolean doQuery) {
      this.requestWorks(period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", o.eid()), doQuery);
    }
    @Override void classifyWork(EdbArticle tuple) {
      // The kind is the first valid EID under @.kind; for 10445 only index 3 matches, and a kind
      // not in kinds is recorded nowhere.
      int kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
      for (int k = 0; k < kinds.length; k++) {
        if (kinds[k].eid == kind) {
          s_kind[k].add(tuple.eid());
          if (checkLatin && languageIsLatin(tuple, "@.language", "@.title")) {
            s_kind_latin[k].add(tuple.eid());
          }
        }
      }
    }
    
    /**
     * Grows across calls and is not cleared, so each call re-examines every id gathered so far
     * against that call's period.
     */
    Set<Logistics.Id<Scopus.ArticleIdHandler>> s_scopus_articles_anytime = new HashSet<>();
    Map<UTLFId, EdbArticle> m_scopus_articles = new HashMap<>();
    void retrieve_scopus_eids(EdbDate2 period, EdbPerson p) {
      s_scopus_articles_anytime.addAll(retrieveScopusArticleIdsViaAUID(p));

      jp.ac.ixteria.edb.extdb.Scopus edb_scopus = new jp.ac.ixteria.edb.extdb.Scopus(edb);
      for (Logistics.Id<Scopus.ArticleIdHandler> utlfid : s_scopus_articles_anytime) {
        // Local id part 1 serves as the Scopus id string for the lookups below.
        String scopusid = utlfid.getLocalId(1);
        
        // skip articles whose known date lies outside the period
        if (Logistics.extrdbCluster != null) {
          // A known date outside period skips the id early; an unknown date falls through to the
          // full import.
          UDate date = com.elsevier.scopus.Article.extrdbGetDate(utlfid);
          if ((date != null) && ! period.isInner(new EdbDate(date))) continue;
        }

        EdbArticle article = null;
        // An already resolved article is reused; otherwise details are fetched, imported and then
        // resolved through tcr_scopus.
        article = EdbReport.tcr_scopus.checkResolved(utlfid);
        if (article == null) {
          UTLFId details = jp.ac.ixteria.edb.extdb.Scopus.createId_DetailsEID(scopusid);
          UTLF ua = null;
          // Lookup failures are only printed, and the id is skipped when no details come back.
          try { ua = EdbReport.utlfResolver.resolve(details); }
          catch (UTLFException | IOException ex) { System.err.println(ex); }
          if (ua == null) {
            System.err.println(scopusid +" is not found.");
            continue;
          }
          try {
            article = edb_scopus.importArticleFromDetails(ua, null);
            if (article != null) article = EdbReport.tcr_scopus.resolve(article);
          } catch (UTLFException ex) {
            System.err.println(ex);
          }
        }

        if (article == null) continue;
        // The article's own date is checked again because the early check runs only with
        // extrdbCluster and only when a date was found.
        if (! period.isInner(article.getDate())) continue;
        // A later put for the same id replaces the earlier article.
        m_scopus_articles.put(utlfid, article);
      } 
    }
    @Override
    boolean isInPeriod(EdbArticle article, EdbDate2 period) { return period.isInner(article.getDate()); }
    @Override
    void merge(EdbDate2 period, Works<EdbArticle> w) {
      super.merge(period, w);
      if (w instanceof Works.Article) {
        Article a = (Article) w;
        for (Map.Entry<UTLFId, EdbArticle> entry : a.m_scopus_articles.entrySet()) {
          UTLFId id = entry.getKey();
          if (! m_scopus_articles.containsKey(id)) {
            EdbArticle article = entry.getValue();
            if (this.isInPeriod(article, period)) {
              m_scopus_articles.put(id, article);
            }
          }
        }
      }
    }
    @Override
    void merge(Works<EdbArticle> w) {
      super.merge(w);
      if (w instanceof Works.Article) {
        Article a = (Article) w;
        for (Map.Entry<UTLFId, EdbArticle> entry : a.m_scopus_articles.entrySet()) {
          UTLFId id = entry.getKey();
          if (! m_scopus_articles.containsKey(id)) {
            EdbArticle article = entry.getValue();
            m_scopus_articles.put(id, article);
          }
        }
      }
    }
    @Override
   EdbArticle castWork(EdbTuple t) {
      if (t instanceof EdbArticle) return (EdbArticle) t;
      else return null;
    }
  }

}
