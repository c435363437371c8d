/*
 * Builds the works report for one person and the rows that person contributes to wider listings.
 * Instances are cached in a static map keyed by person EID: createPWorks creates them lazily under
 * a lock, and getPWorks only reads. evaluate produces the person's own page once, guarded by
 * pageIsCreated. It first gathers and classifies works, then prints the period, a summary table
 * and USS-only EDB and Scopus paper tables. createDetail, createDetailForPaperListing and
 * createDetailForAreaListing render table rows for enclosing reports, and each prints a warning if
 * evaluate has not yet created the page.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

public class PWorks extends WorksAbs {
    
    /**
     * Set to the person's EID by the constructor; used to re-fetch the person from the EDB on each
     * rendering call.
     */
    EdbEID eid = EdbEID.NULL;
    /**
     * An invalid base falls back to "index"; evaluate passes null here when it names the main
     * page.
     */
    @Override
    String getMainFilename(String base) {  return TextUtility.textIsValid(base) ? base : "index"; }

    /**
     * Shared across threads; every access below synchronizes on the map itself.
     */
    static Map<EdbEID,PWorks> hm_pworks = new HashMap<EdbEID,PWorks>();
    
    String affiliation = "";
    /**
     * Taken from the manager at construction, so each PWorks reports its manager's period rather
     * than one of its own.
     */
    EdbDate2 worksPeriod;
    @Override
    public EdbDate2 getPeriod() { return worksPeriod; }

    /**
     * Private, so instances come only from createPWorks and are cached there.
     */
    private PWorks(WorksManager mgr, EdbPerson p) {
        super(mgr,p);
        worksPeriod = mgr.getPeriod();
        eid = p.eid();
        affiliation = getAffiliation(p);
    }

    /**
     * Returns null for omitted EIDs and for EIDs with no person in the EDB. Lookup and
     * construction happen inside the lock, so concurrent callers get one shared instance per EID.
     * A failed lookup is not cached, so a later call tries again.
     */
    static PWorks createPWorks(WorksManager mgr, EdbEID eid, EdbDate2 dummyPeriod) {
        if(mgr.isOmitted(eid)) return null;
        PWorks works;
        synchronized(hm_pworks) {
            if(!hm_pworks.containsKey(eid)) {
                EdbPerson p = mgr.getEDB().getPerson(eid);
                if(p!=null) hm_pworks.put(eid,new PWorks(mgr,p));
            }
            works = hm_pworks.get(eid);
        }
        return works;
    }

    /**
     * Never creates an instance; it returns null for omitted EIDs and for EIDs not yet passed to
     * createPWorks.
     */
    static PWorks getPWorks(EdbEID eid) {
        if(manager.isOmitted(eid)) return null;
        PWorks works;
        synchronized(hm_pworks) { works = hm_pworks.get(eid); }
        return works;
    }
    
    /**
     * True only when the person's degree equals the fixed value 10349; false if the person is
     * missing.
     */
    boolean hasDoctoralDegree() {
        EdbPerson p = edb.getPerson(eid);
        if(p==null) return false;
        if(p.getDegree().equals(10349)) return true;
        return false;
    }

    /**
     * Builds one summary row: EID (USS only), linked caption, affiliation, title and degree, the
     * periods with their total months, per-kind and total counts, metric cells and the latest
     * update date. Returns null if the person is missing.
     */
    EdbDoc.Content createDetail(WorksPage page, WorksAbs oe, Set<EdbDate2> oe_periods) {
        if(!pageIsCreated.get()) System.err.println("Warning: page is not created." + subject.eid());
        EdbPerson p = edb.getPerson(eid);
        if(p==null) return null;
        EdbDoc.Container row;
        row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
        row.add(page.limitFMT(WorksPage.F_USS,EdbDoc.createCell("" + eid.get())));
        row.add(EdbDoc.createCell(page.createLinkTo(mainPage,null,"_blank",caption),EdbDoc.TextWeight.Bold));
        row.add(EdbDoc.createCell(affiliation));
        EdbEID e = EdbEID.NULL;
        EdbDoc.Container cell = EdbDoc.createCell();
        // The title is looked up over this object's period range; if there is no valid title, the
        // cell stays empty.
        if((e=p.getTitle(getPeriod().getDateFrom(),getPeriod().getDateTo())).isValid()) cell.add(page.createContent(edb.getTuple(e),"@.name"));
        row.add(cell);
        e = EdbEID.NULL;
        cell = EdbDoc.createCell();
        if((e=p.getDegree()).isValid()) cell.add(page.createContent(edb.getTuple(e),"@.name"));
        row.add(cell);
        double month = 0.0;
        cell = EdbDoc.createCell();
        // Periods are listed on separate lines and their months summed; for example, periods of 6
        // and 3 months give 9.0 in the next cell.
        for(EdbDate2 p2 : oe_periods) {
            cell.delimit(EdbDoc.Text.NewLine).add(manager.createPeriodContent(oe.getPeriod(),p2));
            month += manager.periodToMonths(p2);
        }
        row.add(cell);
        row.add(EdbDoc.createCell(new EdbDoc.RealText(1,month)));
        EdbDate latestUpdate = null;
        // Each kind yields two cells: a bold HTML-only count with an optional Latin count, and a
        // plain USS-only count. Each output format therefore sees one column per kind.
        for(int k=0; k<p_works.kinds.length; ++k) {
            int num = p_works.s_kind[k].size();
            EdbDoc.Container cell2 = EdbDoc.createCell();
            cell2.add(new EdbDoc.IntegerText(num).add(EdbDoc.TextWeight.Bold));
            if(p_works.checkLatin) cell2.add(EdbDoc.Text.NewLine, manager.createLatinValue(p_works.s_kind_latin[k].size()));
            row.add(page.limitFMT(WorksPage.F_HTML,cell2));
            row.add(page.limitFMT(WorksPage.F_USS,EdbDoc.createCell(new EdbDoc.IntegerText(num))));
        }
        int sum = p_works.getSum();
        EdbDoc.Container cell2 = EdbDoc.createCell().bgc(WorksPage.GRAY);
        cell2.add(new EdbDoc.IntegerText(sum).add(EdbDoc.TextWeight.Bold));
        if(p_works.checkLatin) cell2.add(EdbDoc.Text.NewLine, manager.createLatinValue(p_works.getLatinSum()));
        row.add(page.limitFMT(WorksPage.F_HTML,cell2));
        row.add(page.limitFMT(WorksPage.F_USS,EdbDoc.createCell(new EdbDoc.IntegerText(sum))));
        row.add(createPersonMetricCells(p,true));
        EdbDate ld = p_works.getLatestUpdate();
        // Because latestUpdate starts as null, it always takes p_works' latest update, which may
        // itself be null.
        if(latestUpdate==null || ld!=null && latestUpdate.compareTo(ld)<0) latestUpdate = ld;
        row.add(EdbDoc.createCell(manager.createDateContent(latestUpdate)));
        return row;
    }

    /**
     * Emits one row per article, walking journals in journalList order and then the Scopus-only
     * additions. An article is skipped when resolveCitation on it is negative.
     */
    EdbDoc.Content createDetailForPaperListing(WorksPage page, WorksAbs oe) {
        if(!pageIsCreated.get()) System.err.println("Warning: page is not created." + subject.eid());
        EdbDoc.Container container = new EdbDoc.Container();
        EdbDoc.Container pDetail = null;
        boolean linktoAUID = true;
        for(JournalInfo ji : journalList) {
            // A journal with no article group is skipped.
            WorksAbs.JournalArticles ja = journal2articles.get(ji);
            if(ja==null) continue;
            for(WorksRetriever.EIDSet s_eids : ja.s_articles)
                for(EdbEID eid : s_eids) {
                    EdbArticle article = edb.getArticle(eid);
                    if(article==null) continue;
                    if(EdbReport.tcr_scopus.resolveCitation(article)<0) continue;
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    // Only the first emitted row gets person cells that link to the author ID.
                    // Later rows reuse a single container built once without the link.
                    if(linktoAUID) {
                        row.add(createPersonDetailForPaperListing(page,true));
                        linktoAUID = false;
                    } else {
                        if(pDetail==null) pDetail = createPersonDetailForPaperListing(page,false);
                        row.add(pDetail);
                    }
                    row.add(createArticleAboutEDB(page,ji,article,null));
                    row.add(createArticleAboutScopus(article,Article_ScopusColumns,EdbDoc.createCell().bgc("#c0ffe0")));
                    row.add(createArticleAboutTUIR(article,Article_TUIRColumns,EdbDoc.createCell().bgc("#c4e3ff")));
                    container.add(row);
                }
        }
        // These articles have no journal, so null is passed in place of a JournalInfo.
        for(EdbArticle article : scopusAnalyzer.l_scopus_additionals) {
            if(EdbReport.tcr_scopus.resolveCitation(article)<0) continue;
            EdbDoc.Container row = EdbDoc.createTableRow();
            if(linktoAUID) {
                row.add(createPersonDetailForPaperListing(page,true));
                linktoAUID = false;
            } else {
                if(pDetail==null) pDetail = createPersonDetailForPaperListing(page,false);
                row.add(pDetail);
            }
            row.add(createArticleAboutEDB(page,null,article,null));
            row.add(createArticleAboutScopus(article,Article_ScopusColumns,EdbDoc.createCell().bgc("#c0ffe0")));
            row.add(createArticleAboutTUIR(article,Article_TUIRColumns,EdbDoc.createCell().bgc("#c4e3ff")));
            container.add(row);
        }
        return container;
    }

    /**
     * Collects subject-area codes from the person's available Scopus profiles and lists matching
     * areas grouped by subject, with each area's frequency. It returns an empty container if the
     * person is missing or no codes are found. It emits two layouts: USS rows that repeat person
     * and subject cells on every area row, and HTML rows whose person and subject cells are sized
     * to span their group.
     */
    EdbDoc.Content createDetailForAreaListing(WorksPage page, WorksAbs oe)  {
        if(!pageIsCreated.get()) System.err.println("Warning: page is not created." + this.subject.eid());
        EdbDoc.Container container = new EdbDoc.Container();
        EdbPerson p = edb.getPerson(eid);
        if(p==null) return container;
        ArrayList<AuthorProfile> l_profiles = new ArrayList<AuthorProfile>();
        for(Logistics.Id<Scopus.AuthorIdHandler> scopusid : p.getScopusIds()) {
            AuthorProfile prof = Author.idHandler.getProfile(scopusid);
            if(prof!=null && prof.isAvailable()) l_profiles.add(prof);
        }
        // Collect SubjectAreaCodes
        TreeSet<String> s_areas = new TreeSet<String>();
        for(AuthorProfile prof : l_profiles)
            s_areas.addAll(prof.getSubjectAreaCodes());
        if(s_areas.isEmpty()) return container;
        // display
        EdbDoc.Container personCells = new EdbDoc.Container();
        personCells.add(EdbDoc.createCell("" + eid.get()).limitDML(page.getUSS().getDML()));
        personCells.add(EdbDoc.createCell(page.createLinkTo(mainPage,null,"_blank",caption),EdbDoc.TextWeight.Bold));
        personCells.add(createPersonAuthorIDCell(p,EdbDoc.createCell(),true));
        ArrayList<EdbDoc.Container> l_person_rows = new ArrayList<EdbDoc.Container>();
        for(Subject subject : Subject.getList()) {
            ArrayList<EdbDoc.Container> l_subject_rows = new ArrayList<EdbDoc.Container>();
            for(SubjectArea area : subject.getAreas()) {
                String code = area.getCode("");
                // An area with an empty code, or one absent from the person's code set, is left
                // out.
                if(!TextUtility.textIsValid(code) || !s_areas.contains(code)) continue;
                EdbDoc.Container con = new EdbDoc.Container();
                con.add(EdbDoc.createCell(code,EdbDoc.TextAlign.Center));
                con.add(EdbDoc.createCell(area.getName("")));
                int freq = 0;
                // Frequency is summed over all profiles; for example, two profiles reporting 4 and
                // 2 give 6.
                for(AuthorProfile prof : l_profiles) freq += prof.getFrequencyOnSubjectArea(code);
                con.add(EdbDoc.createCell(new EdbDoc.IntegerText(freq),EdbDoc.TextAlign.Right));
                l_subject_rows.add(con);
            }
            if(l_subject_rows.size()>0) {
                for(EdbDoc.Container r : l_subject_rows) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    // The same personCells container is added to every USS row.
                    row.add(personCells);
                    row.add(EdbDoc.createCell(subject.getAbbreviation(""),EdbDoc.TextAlign.Center));
                    row.add(EdbDoc.createCell(subject.getCode(""),EdbDoc.TextAlign.Center));
                    row.add(EdbDoc.createCell(subject.getName("")));
                    row.add(r);
                    container.add(page.limitFMT(WorksPage.F_USS,row));
                }

                // For a subject with 3 matching areas, its three leading cells are created with
                // row count 3, and only the first area row carries them.
                int rows = l_subject_rows.size();
                EdbDoc.Container row = new EdbDoc.Container();
                row.add(EdbDoc.createCell(rows,1,subject.getAbbreviation(""),EdbDoc.TextAlign.Center));
                row.add(EdbDoc.createCell(rows,1,subject.getCode(""),EdbDoc.TextAlign.Center));
                row.add(EdbDoc.createCell(rows,1,subject.getName("")));
                for(EdbDoc.Container r : l_subject_rows) {
                    if(row==null) row = new EdbDoc.Container();
                    // Each area row, with or without the subject cells, becomes one person row; a
                    // subject with 3 areas adds 3 entries.
                    row.add(r); l_person_rows.add(row); row = null;
                }
            }
        }
        // Only the first person row gets the name and author-ID cells, sized by the total; for
        // example, subjects with 3 and 1 areas give 4. Every row is HTML-only.
        if(l_person_rows.size()>0) {
            int rows = l_person_rows.size();
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell(rows,1,page.createLinkTo(mainPage,null,"_blank",caption),EdbDoc.TextWeight.Bold));
            row.add(createPersonAuthorIDCell(p,EdbDoc.createCell(rows,1),true));
            for(EdbDoc.Container r : l_person_rows) {
                if(row==null) row = EdbDoc.createTableRow();
                row.add(r);
                container.add(page.limitFMT(WorksPage.F_HTML,row)); row = null;
            }
        }
        return container;
    }
    
    /**
     * If the person is missing, only the EID cell, limited to the USS DML, is returned.
     */
    EdbDoc.Container createPersonDetailForPaperListing(WorksPage page, boolean linktoAUID) {
        EdbDoc.Container container = new EdbDoc.Container();
        container.add(EdbDoc.createCell("" + eid.get()).limitDML(page.getUSS().getDML()));
        EdbPerson p = edb.getPerson(eid);
        if(p==null) return container;
        container.add(EdbDoc.createCell(page.createLinkTo(mainPage,null,"_blank",caption),EdbDoc.TextWeight.Bold));
        container.add(createPersonMetricCells(p,linktoAUID));
        return container;
    }


    /**
     * Synchronized, and getAndSet makes the page generation run once; later calls return at once.
     * The gathering steps below run before any table is printed.
     */
    synchronized void evaluate() {
        EdbEID myEID = subject.eid();
        if(pageIsCreated.getAndSet(true)) return;
        // The page lives under the subject's XN directory in a folder named by the EID, with file
        // name from getMainFilename(null).
        mainPage = new WorksPage(edb,new File (subject.getXN() + "/" + subject.eid()),2,getMainFilename(null));
        EdbReport.openPage(mainPage,caption + " (\u7814\u7a76\u6210\u679c\u306e\u9732\u51fa\u5ea6)",WorksPage.F_HTML,WorksPage.F_USS);
        
        mainPage.print(WorksPage.F_HTML,
                       new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
                           new EdbDoc.Text("\u671f\u9593: "),manager.createPeriodContent(getPeriod(),getPeriod()),EdbDoc.RawText.NewLine,
                           mainPage.createLinkToEdbClient(myEID,1),mainPage.createLinkToEDB(myEID,1)));

        requestWorks();
        classifyWorks();
        // The page covers exactly one person.
        numberOfPersons = 1;
        pPersonMonths = getMonths();
        classifyArticleIntoJournal();
        analyze();
        
        mainPage.print(WorksPage.F_HTML,EdbDoc.createHeading(2,"\u5b66\u8853\u8ad6\u6587\u96c6\u8a08"));
        EdbDoc.Container table = EdbDoc.createTable(new HTML.Attr("border","1"),HTML.Attr.Width_p100,new HTML.Attr("cellspacing","0"));
        table.add(EdbDoc.createTableTitle("\u5b66\u8853\u8ad6\u6587\u96c6\u8a08"));
        table.add(createOSummaryHeader(mainPage));
        table.add(createOSummaryContent(mainPage,this));
        // The summary table is printed to both HTML and USS.
        mainPage.print(new WorksPage.FMT(new WorksPage.FMT[]{WorksPage.F_HTML,WorksPage.F_USS}),table.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
        // The EDB and Scopus paper tables go to USS only, each bracketed by tableStart and
        // tableEnd.
        mainPage.tableStart(WorksPage.F_USS,"EDB\u8ad6\u6587",0,0);
        mainPage.print(createEDBPapersDetail());
        mainPage.tableEnd(WorksPage.F_USS);
        mainPage.tableStart(WorksPage.F_USS,"Scopus\u8ad6\u6587",0,0);
        mainPage.print(createScopusPapersDetail());
        mainPage.tableEnd(WorksPage.F_USS);
        
        // Closed only after every table has been printed.
        EdbReport.closePage(mainPage);
    }
    
}
