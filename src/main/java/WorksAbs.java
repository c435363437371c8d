
/*
 * Builds report pages, tables and graphs of research output (articles) for one subject record,
 * either a person or an organization, from the EDB database and Scopus data. The flow runs in a
 * fixed order: requestWorks gathers article EIDs into p_works, classifyWorks sorts them by kind
 * and counts citations, classifyArticleIntoJournal groups them by journal, and analyze builds the
 * EDB and Scopus analyzers. The page builders (createEDBPapersDetail, createScopusPapersDetail and
 * the summary and person-list methods) then read those shared results. Long listings are handed to
 * the static WorksManager's worker threads, and each worker closes the page it was given. Output
 * goes to two formats at once, HTML and USS, chosen cell by cell through limitFMT.
 */
import com.elsevier.scopus.ArticleAbstract;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.doi.ID;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.extdb.Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.JournalMetricResolver;
import jp.ac.ixteria.edb.works.WorksBody;
import jp.ac.ixteria.edb.works.WorksColumn;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

import static jp.ac.ixteria.db.common.TextUtility.*;
import static jp.ac.ixteria.edb.EdbDoc.*;

/**
 * Subclasses supply getMainFilename, and the type checks below give PWorks and OWorks their own
 * request and listing behaviour. Most page builders depend on p_works, journalList and the
 * analyzers being filled in by the earlier pipeline steps.
 */
public abstract class WorksAbs extends WorksBody {
    /**
     * Database handle, taken from the manager in the constructor and used for every article,
     * person and caption lookup.
     */
    EDB edb;
    EdbTuple subject;
    /**
     * caption is the hierarchy name of the subject when one exists, else the same text as
     * caption0. Page titles and graph titles use it, while getCaption returns caption0.
     */
    String caption, longCaption;
    String caption0;
    String scaption;
    /**
     * Accumulated article sets for this subject. It is replaced by resetWorks and filled by
     * requestWorks, classifyWorks and the merge methods.
     */
    Works.Article p_works;
    /**
     * Page that the subject's detail sections are added to. The detail pages built here link back
     * to it and put their headings on it.
     */
    WorksPage mainPage;

    /**
     * Static, so one manager (years, grapher, worker threads, period formatting) is shared by
     * every instance.
     */
    static WorksManager manager;
    static EvaluateManager evaluateManager;

    /**
     * Faculty counts and person-month totals per staff category. pPersonMonths is shown in the
     * organization summary as person-years.
     */
    int numberOfPersons, numberOfRPersons, numberOfAPersons;
    double pPersonMonths, rPersonMonths, aPersonMonths;

    @Override
    public CharSequence getCaption() {
	// Returns caption0, the short caption, even when caption was replaced by a hierarchy name.
	return caption0;
    }

    @Override
    public CharSequence getLongCaption() {
	return longCaption;
    }

    @Override
    public WorksPage getMainPage() {
	return mainPage;
    }

    /**
     * scope is a suffix such as "edb", "scopus", "scopus-<subject code>" or "scopus-<subject
     * code>-<area code>". Each scope must give a distinct file name, because every one of them
     * becomes its own page.
     */
    abstract String getMainFilename(String scope);

    /**
     * Column label made of stacked header layers, outermost first, such as ("Scopus", "Subject",
     * "Code"). It is used to build merged multi-row HTML headers and flat dotted USS headers.
     */
    static class TableColumn
    {
	ArrayList<String> l_names = new ArrayList<>();

	TableColumn(String... names) {
	    for(String n: names) {
		l_names.add(n);
	    }
	}

	int getLayers() {
	    return l_names.size();
	}

	/**
	 * Joins the layers with delim, adding it only once something has been appended. ("Scopus",
	 * "Subject", "Code") with "." gives "Scopus.Subject.Code".
	 */
	CharSequence getName(String delim) {
	    StringBuilder name = new StringBuilder();
	    for(String n: l_names) {
		if(textIsValid(name)) {
		    name.append(delim);
		}
		name.append(n);
	    }
	    return name;
	}

	/**
	 * An empty string for layers past this column's depth, so shallower and deeper columns can be
	 * compared layer by layer.
	 */
	String getName(int layer) { return layer < l_names.size() ? l_names.get(layer) : "";}

	/**
	 * Counts how many leading layers match between the two columns, comparing up to the deeper
	 * one's depth. ("Scopus","Subject","Code") against ("Scopus","Subject","Name") gives 2;
	 * against ("氏名") it gives 0. Identical columns return their full depth.
	 */
	int eqNum(TableColumn other) {
	    int l1 = l_names.size();
	    int l2 = other.l_names.size();
	    int layers = l1 < l2 ? l2 : l1;
	    for(int l = 0; l < layers; l++) {
		if(!getName(l).equals(other.getName(l))) {
		    return l;
		}
	    }
	    return layers;
	}
    }

    /**
     * Thin TaskWorkers wrapper. Both constructors ignore the WorksManager argument and pass only
     * the optional parent and the worker count nw.
     */
    static class EvaluateManager extends TaskWorkers
    {
	EvaluateManager(WorksManager mgr, int nw) {
	    super(null, nw);
	}
	EvaluateManager(TaskWorkers p, WorksManager mgr, int nw) {
	    super(p, nw);
	}
    }

    AtomicBoolean pageIsCreated = new AtomicBoolean();

    /**
     * One-shot guards for requestWorks and classifyWorks. They are also the monitors those methods
     * synchronize on, so concurrent callers wait rather than run the work twice. resetWorks clears
     * them.
     */
    AtomicBoolean requested = new AtomicBoolean(false);
    AtomicBoolean classified = new AtomicBoolean(false);

    Scopus extdb_scopus;

    /**
     * Captions stay null when _subject is null. resetWorks runs last so p_works and both guards
     * start fresh.
     */
    WorksAbs(WorksManager _mgr, EdbTuple _subject) {
	super(_mgr);
	edb = _mgr.getEDB();
	subject = _subject;
	extdb_scopus = new Scopus(edb);
	// Falls back to caption0 when the hierarchy has no name for this EID.
	if(subject != null) {
	    caption = Hierarchy.getName(subject.eid());
	    caption0 = subject.makeCaption(2);
	    longCaption = subject.makeCaption(1);
	    if(!textIsValid(caption)) {
		caption = caption0;
	    }
	}
	resetWorks();
    }

    @Override
    public void retrieveWorks() {
	requestWorks();
	classifyWorks();
    }

    /**
     * Replaces the article collection and clears both guards, so the next requestWorks and
     * classifyWorks run again on new data.
     */
    void resetWorks() {		// reset for updated Works
	p_works = new Works.Article();
	requested.set(false);
	classified.set(false);
    }

    @Override
    public void requestWorks() {
	// getAndSet both tests and marks the request inside the lock, so only the first caller goes
	// on. The flag is set even when this is neither a PWorks nor an OWorks, so no request is ever
	// made for such an instance.
	synchronized(requested) {
	    if(requested.getAndSet(true)) {
		return;
	    }
	    // A person request uses the global target period. An organization request uses this
	    // object's own period and passes false as an extra flag.
	    if(this instanceof PWorks) {
		p_works.request(EdbReport.targetPeriod, subject);
	    }
	    else
	    if(this instanceof OWorks) {
		p_works.request(getPeriod(), subject, false);
	    }
	}
    }

    @Override
    public void classifyWorks() {			// retrieve and classify
	// Ensures the request has been made before classifying. Classifying an empty p_works would
	// produce empty kind sets.
	requestWorks();
	// Same one-shot pattern as requestWorks. A second caller returns at once, even while the first
	// is still inside the block, because it waits on the monitor first.
	synchronized(classified) {
	    if(classified.getAndSet(true)) {
		return;
	    }
	    if(this instanceof PWorks) {
		p_works.classify();
	    }
	    else
	    if(this instanceof OWorks) {
		p_works.classify();
	    }
	    // Citation counting runs after classify, because it needs the kind sets that classify
	    // produces.
	    p_works.countTimesCited(EdbReport.tcr_scopus);
	    // Walks every kind set and resolves each article's journal metrics now, so the later page
	    // builders find them already computed. Articles missing from the database are skipped.
	    for(int k = 0; k < p_works.s_kind.length; k++) {
		for(EdbEID eid: p_works.s_kind[k]) {
		    EdbArticle article = edb.getArticle(eid);
		    if(article == null) {
			continue;
		    }
		    EdbReport.journalMetricResolver.resolveScopus(article); /* resolve journal metrics in advance */
		}
	    }
	}
    }

    /**
     * Folds another organization's accumulated articles into this one's p_works.
     */
    void mergeOrganizationWorks(OWorks _ow) {
	p_works.merge(_ow.p_works);
    }

    /**
     * Merges a person's articles into this object, restricted to the given date range.
     */
    void mergePersonWorks(PWorks _pw, EdbDate2 date) {
	p_works.merge(date, _pw.p_works);
    }


    /**
     * Writes a separate page named after ppage's file with "-person" appended. It holds three
     * person tables, for regular, member and any affiliation types. Returns null without writing
     * anything when the page cannot be opened.
     */
    protected WorksPage printPersonList(WorksPage ppage, Map<EdbEID, AffiliatePeriod> m_ap) {
	WorksPage page = new WorksPage(edb, ppage.getDir0(), ppage.getDepth(), ppage.getFilename() + "-person");
	if(!EdbReport.openPage(page, caption + " (教員集計)", WorksPage.F_HTML, WorksPage.F_USS)) {
	    return null;
	}

	// The three sections are built before printing, and each filters the same person list by a
	// wider affiliation type.
	page.print(
	    createPersonListSub(page, m_ap, AffiliatePeriod.Type.REGULAR, "regular", "本務教員"),
	    createPersonListSub(page, m_ap, AffiliatePeriod.Type.MEMBER, "teacher", "本務+併任教員"),
	    createPersonListSub(page, m_ap, AffiliatePeriod.Type.ANY, "any", "本務+併任教員+その他")
	);
	EdbReport.closePage(page);
	return page;
    }

    /**
     * Builds one person table: a two-row HTML header, a flat USS header and one detail row per
     * person affiliated under type. It returns the heading and expander together with the table
     * inside a hidden div, whose id must match the expander's target.
     */
    protected Content createPersonListSub(WorksPage page, Map<EdbEID, AffiliatePeriod> m_p2period, AffiliatePeriod.Type type,
					  String divId, String title) {
	Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"));
	table.add(createTableTitle(title));
	Container row = createTableRow().bgc(WorksPage.GRAY);
	// createCell(rows, cols, ...) is used throughout. These six columns span both HTML header
	// rows, while the group cells that follow span one row and several columns.
	for(String cn: new String[]{"氏名", "所属", "肩書", "学位", "在籍期間", "在籍\n月数"}) {
	    row.add(createCell(2, 1, cn, CellType.Header));
	}
	Container cell;
	// The kinds group spans one column per kind plus the total column, which the second header row
	// then fills in.
	row.add(cell = createCell(1, p_works.kinds.length + 1, p_works.tbl.name, CellType.Header));
	if(p_works.checkLatin) {
	    cell.add(RawText.NBSpace, manager.createLatinDescription(false));
	}
	// Seven Scopus columns, in the same order as the seven cells that createPersonMetricCells
	// emits.
	row.add(createCell(1, 7, "Scopus", CellType.Header));
	row.add(createCell(2, 1, "最終更新", CellType.Header));
	table.add(page.limitFMT(WorksPage.F_HTML, row));
	row = createTableRow().bgc(WorksPage.GRAY);
	for(int k = 0; k < p_works.kinds.length; k++) {
	    row.add(createCell(p_works.kinds[k].kname.replaceAll("\\s", "\n"), CellType.Header));
	}
	row.add(createCell("合計", CellType.Header));
	for(String cn: new String[]{"論文数", "ΣSNIP", "国際共著", "被引用数", "ΣFWCI", "AuthorID", "Lacks"}) {
	    row.add(createCell(cn, CellType.Header));
	}
	table.add(page.limitFMT(WorksPage.F_HTML, row));

	// The USS header is a single row of qualified names and starts with a Researcher.EID column
	// that the HTML header does not have.
	row = createTableRow();
	for(String cn: new String[]{"Researcher.EID", "氏名", "所属", "肩書", "学位", "在籍期間", "在籍月数"}) {
	    row.add(createCell(cn));
	}
	for(int k = 0; k < p_works.kinds.length; k++) {
	    row.add(createCell(p_works.tbl.name + "." + p_works.kinds[k].kname));
	}
	row.add(createCell(p_works.tbl.name + ".合計"));
	for(String cn: new String[]{"論文数", "ΣSNIP", "国際共著", "被引用数", "ΣFWCI", "AuthorID", "Lacks"}) {
	    row.add(createCell(p_works.tbl.name + ".Scopus" + cn));
	}
	row.add(createCell("最終更新"));
	table.add(page.limitFMT(WorksPage.F_USS, row));

	// Rows follow the global person order in Works.tbl_person. People with no affiliation period,
	// or not affiliated under this type, are left out.
	for(EdbEID peid: Works.tbl_person.l_all) {
	    AffiliatePeriod ap = m_p2period.get(peid);
	    if(ap != null && ap.affiliated(type)) {
		PWorks person = PWorks.getPWorks(peid);
		if(person == null) {
		    continue;
		}
		// Passes the period that applies to this affiliation type, so each row shows the tenure
		// matching its section.
		table.add(person.createDetail(page, this, m_p2period.get(peid).get(type)));
	    }
	}
	// The heading goes to HTML only. The table is wrapped in a div that starts hidden, with id
	// "block-"+divId, which is what the expander button toggles.
	return new Container(
	    page.limitFMT(WorksPage.F_HTML,
			  createHeading(2, Attr.v_id(divId))
			  .add(new Text(title),
			       createExpander("block-" + divId, "block", false)
			      )),
	    table.enclosedBy(CT.Division, Attr.v_id("block-" + divId), Attr.Class_contents, Style.Display_none)
	);
    }


    /**
     * Reads this object's scopusAnalyzer, so analyze must have run first. Emits seven cells in the
     * header's order: article count, ΣSNIP, international collaborations, citations, ΣFWCI, author
     * IDs and lacks.
     */
    Container createPersonMetricCells(EdbPerson p, boolean linktoAUID) {
	Container container = new Container();
	Container template = createCell(TextAlign.Right, TextWeight.Bold).bgc("#c0ffe0");
	container.add(template.duplicate().add(new IntegerText(scopusAnalyzer.getNumberOfArticles())));
	container.add(template.duplicate().add(new RealText(2, scopusAnalyzer.getValue(Analyzer.VK.CompensatedJournalImpact_Sum))));
	container.add(template.duplicate().add(new IntegerText(scopusAnalyzer.getNumberOfIntlArticles())));
	// Truncates the sum to an int.
	container.add(template.duplicate().add(new IntegerText((int)scopusAnalyzer.getValue(Analyzer.VK.TimesCited_Sum))));
	container.add(template.duplicate().add(new RealText(2, scopusAnalyzer.getValue(Analyzer.VK.CompensatedArticleImpact_Sum))));
	container.add(createPersonAuthorIDCell(p, template, linktoAUID));
	// The Lacks cell is left empty when the count is zero, so only people with missing articles
	// show a number.
	int lacks = scopusAnalyzer.s_scopus_lacks.size();
	container.add(template.duplicate().add(lacks > 0 ? new IntegerText(lacks) : null));
	return container;
    }

    /**
     * Lists every Scopus author ID of the person on its own line in one cell. An ID is linked to
     * its URL when linktoAUID is set, and the profile's full name follows in the HTML output when
     * a profile is known.
     */
    Container createPersonAuthorIDCell(EdbPerson p, Container template, boolean linktoAUID) {
	Container cell = template.duplicate();
	int idx = 0;
	for(Logistics.Id<jp.ac.ixteria.db.logistics.Scopus.AuthorIdHandler> authorId: p.getScopusIds()) {
	    // The post-increment puts a line break before every ID except the first.
	    if(idx++ > 0) {
		cell.add(Text.NewLine);
	    }
	    URL url = authorId.createURL();
	    Content con = new Text(Author.idHandler.getLocalId(authorId, 1));
	    if(linktoAUID) {
		con = con.linkTo(url.toString(), Attr.Target_blank);
	    }
	    cell.add(con);
	    AuthorProfile profile = Author.idHandler.getProfile(authorId);
	    if(profile != null) {
		cell.add(createBlock(" (" + profile.getFullName() + ")", TextSize.p90).limitDML("HTML"));
	    }
	}
	return cell;
    }

    /**
     * Header for the organization summary table: two HTML rows and one USS row. Its column order
     * must match the cells from createOSummaryContent and createOSummaryContentSub.
     */
    Content createOSummaryHeader(WorksPage page) {
	Container html_row1 = createTableRow().bgc(WorksPage.GRAY);
	Container html_row2 = createTableRow().bgc(WorksPage.GRAY);
	Container uss_row = createTableRow();
	html_row1.add(createCell(2, 1, "組織", CellType.Header));
	html_row1.add(createCell(2, 1, "期間", CellType.Header));
	html_row1.add(createCell(2, 1, "教員数\n(人年)", CellType.Header));
	uss_row.add(createCell("組織"));
	uss_row.add(createCell("期間"));
	uss_row.add(createCell("教員数(人年)"));
	// The nbsp and the Latin description are added only when Latin counting is on. Otherwise null
	// entries are passed, which is relied on to add nothing.
	html_row1.add(createCell(1, p_works.kinds.length + 1, CellType.Header)
		      .add(new Text(p_works.tbl.name),
			   p_works.checkLatin ? RawText.NBSpace : null,
			   p_works.checkLatin ?
			   manager.createLatinDescription(false) : null));
	for(int k = 0; k < p_works.kinds.length; k++) {
	    html_row2.add(createCell(p_works.kinds[k].kname.replaceAll("\\s", "\n"), CellType.Header));
	    uss_row.add(createCell(p_works.kinds[k].kname));
	}
	html_row2.add(createCell("合計", CellType.Header));
	uss_row.add(createCell("合計"));
	// Five Scopus columns here, one fewer than in the person table, because the summary has no
	// AuthorID or Lacks cells.
	html_row1.add(createCell(1, 5, "Scopus", CellType.Header));
	html_row2.add(createCell("論文数", CellType.Header));
	uss_row.add(createCell("Scopus論文数"));
	html_row2.add(createCell("ΣSNIP", CellType.Header));
	uss_row.add(createCell("ΣSNIP"));
	html_row2.add(createCell("国際共著", CellType.Header));
	uss_row.add(createCell("Scopus国際共著"));
	html_row2.add(createCell("被引用数", CellType.Header));
	uss_row.add(createCell("Scopus被引用数"));
	html_row2.add(createCell("ΣFWCI", CellType.Header));
	uss_row.add(createCell("ΣFWCI"));
	return new Container(page.limitFMT(WorksPage.F_HTML, new Container(html_row1, html_row2)), page.limitFMT(WorksPage.F_USS, uss_row));
    }

    /**
     * Shortcut for a top-level row, using wa's own caption and no indentation.
     */
    Content createOSummaryContent(WorksPage page, WorksAbs wa) {
	return createOSummaryContent(page, wa, null, false, 0);
    }

    /**
     * Emits one cell per kind, a total cell and five Scopus cells, matching createOSummaryHeader.
     * The loop uses this object's kind count but reads works.s_kind, so both must have the same
     * kinds.
     */
    Container createOSummaryContentSub(WorksAbs wa, Works works) {
	Container container = new Container();
	for(int k = 0; k < p_works.kinds.length; k++) {
	    Container cell = createCell();
	    // Per-kind counts are filled only when wa's period overlaps the global target period.
	    // Otherwise the cell stays empty, which keeps the column count intact.
	    if(wa.getPeriod().isOverlap(EdbReport.targetPeriod)) {
		cell.add(new IntegerText(works.s_kind[k].size()).add(TextWeight.Bold));
		if(works.checkLatin) {
		    cell.add(Text.NewLine, manager.createLatinValue(works.s_kind_latin[k].size()));
		}
	    }
	    container.add(cell);
	}
	// The total is always shown, even when the per-kind cells above were left blank.
	Container cell = createCell().bgc(WorksPage.LightGRAY);
	cell.add(new IntegerText(works.getSum()).add(TextWeight.Bold));
	if(works.checkLatin) {
	    cell.add(Text.NewLine, manager.createLatinValue(works.getLatinSum()));
	}
	container.add(cell);
	// Scopus figures come from wa's analyzer, not this one's, so wa must already have been
	// analyzed.
	Container cells = new Container();
	Container cell1 = createCell(TextWeight.Bold, TextAlign.Right).bgc("#c0ffe0");
	cells.add(cell1.duplicate().add(new IntegerText(wa.scopusAnalyzer.getNumberOfArticles())));
	cells.add(cell1.duplicate().add(new RealText(2, wa.scopusAnalyzer.getValue(Analyzer.VK.CompensatedJournalImpact_Sum))));
	cells.add(cell1.duplicate().add(new IntegerText(wa.scopusAnalyzer.getNumberOfIntlArticles())));
	cells.add(cell1.duplicate().add(new IntegerText((int)wa.scopusAnalyzer.getValue(Analyzer.VK.TimesCited_Sum))));
	cells.add(cell1.duplicate().add(new RealText(2, wa.scopusAnalyzer.getValue(Analyzer.VK.CompensatedArticleImpact_Sum))));
	container.add(cells);
	return container;
    }

    /**
     * Builds one summary row for wa. layer adds two full-width spaces of indent per level, so
     * layer 2 gives four. cap, when valid, overrides wa.caption.
     */
    Content createOSummaryContent(WorksPage page, WorksAbs wa, String cap, boolean big, int layer) {
	Container row = createTableRow(TextAlign.Center);

	Container cell = createCell(TextWeight.Bold, TextAlign.Left);
	// The same indent text goes into the HTML cell, which links to wa's main page, and into the
	// plain USS cell, so both formats show the hierarchy.
	String indent = "";
	for(int l = 0; l < layer; l++) {
	    indent += "　　";
	}
	cell.add(new Text(indent),
		 page.createLinkTo(wa.mainPage, null, null, textIsValid(cap) ? cap : wa.caption));
	row.add(page.limitFMT(WorksPage.F_HTML, cell));
	row.add(page.limitFMT(WorksPage.F_USS, createCell(indent + (textIsValid(cap) ? cap : wa.caption))));

	// Period content is derived from both this object's period and wa's period.
	row.add(createCell(manager.createPeriodContent(getPeriod(), wa.getPeriod())));

	// Months are converted to person-years with one decimal: 30 months gives 2.5.
	row.add(createCell(new RealText(1, wa.pPersonMonths/12)));

	row.add(createOSummaryContentSub(wa, wa.p_works));

	return row;
    }

    /**
     * Article EIDs of one journal, kept in one set per article kind, indexed the same way as
     * Works.Article.myKinds.
     */
    static class JournalArticles
    {
	WorksRetriever.EIDSet s_articles[];
	JournalArticles() {
	    s_articles = new WorksRetriever.EIDSet[Works.Article.myKinds.length];
	    for(int i = 0; i < s_articles.length; i++) {
		s_articles[i] = new WorksRetriever.EIDSet();
	    }
	}
	/**
	 * Because each kind holds a set, registering the same article twice under one kind has no
	 * effect.
	 */
	void regist(int k, EdbEIDHolder eh) {
	    s_articles[k].add(eh.eid());
	}

	/**
	 * Sums the sizes across kinds. An EID registered under two different kinds would be counted
	 * twice.
	 */
	int getNumberOfArticles() {
	    int num = 0;
	    for(Set<EdbEID> s_eids: s_articles) {
		num += s_eids.size();
	    }
	    return num;
	}
    }
    /**
     * Articles per journal. Entries are created lazily the first time an article is registered for
     * that journal.
     */
    Map<JournalInfo, JournalArticles> journal2articles = new HashMap<>();
    /**
     * Articles that no pass of classifyArticleIntoJournal could place in any journal.
     */
    private JournalArticles unknownJournalArticles = new JournalArticles();
    /**
     * Known journals, in JournalInfo's natural order. The listings print journals in this order.
     */
    Set<JournalInfo> journalList = new TreeSet<>();
    /**
     * Copy of p_works' kind sets, made by classifyArticleIntoJournal().
     */
    WorksRetriever.EIDSet s_all_articles[];

    /**
     * Scans journalList for the first journal whose ISSN set holds either ISSN, checking each only
     * when it is a well-formed ISSN, and registers the article there. Returns false when no
     * journal matches, for example when both ISSNs are null or malformed.
     */
    private boolean registJournalArticle(EdbArticle article, int k, String pIssn, String eIssn) {
	for(JournalInfo ji: journalList) {
	    if((textIsISSN(pIssn) && ji.issnSet.contains(pIssn))
	       || (textIsISSN(eIssn) && ji.issnSet.contains(eIssn))) {
		JournalArticles ja = journal2articles.get(ji);
		if(ja == null) {
		    journal2articles.put(ji, ja = new JournalArticles());
		}
		ja.regist(k, article);
		return true;
	    }
	}
	return false;
    }

    /**
     * Tries to place the article in a journal and reports success. Stage 1 matches by ISSN only
     * and may add journals built from the article's magazine record. Stage 2 then also matches by
     * magazine name, and if that fails creates a name-only journal, so it fails only when no name
     * is available.
     */
    private boolean classifyArticleIntoJournal(int k, EdbArticle article, int stage) {
	// A missing article counts as handled, so it is never added to the unknown set.
	if(article == null) {
	    return true;
	}
	String issn = article.getISSN();
	// The article's own ISSN is tried first, passed as the print ISSN.
	if(textIsISSN(issn)) {
	    if(registJournalArticle(article, k, issn, null)) {
		return true;
	    }
	}
	// Next comes the first magazine linked from the article, whose print and electronic ISSNs are
	// tried against the known journals.
	EdbEID meid = EdbTC.getFirstValidEID(article.seek("@.magazine"));
	if(meid.isValid()) {
	    EdbMagazine magazine = edb.getTuple(EdbMagazine.class, meid);
	    if(magazine != null) {
		if(registJournalArticle(article, k, magazine.getPISSN(), magazine.getEISSN())) {
		    return true;
		}
		// No known journal matched, so a journal is built from the magazine record and the
		// registration is retried. The retry succeeds only when the new journal's ISSN set holds
		// one of the magazine's ISSNs.
		JournalInfo ji = new JournalInfo(edb, magazine);
		journalList.add(ji);
		ji.idx = journalList.size() + 1;
		if(registJournalArticle(article, k, magazine.getPISSN(), magazine.getEISSN())) {
		    return true;
		}
	    }
	}
	// Fallback used only in the second pass, after the first pass has added every journal it could
	// build from magazine records.
	if(stage == 2) {
	    String journalName = null;
	    EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
	    if(datum != null) {
		EdbCaption cap = datum.getCaption(136);
		journalName = cap.getMain();
	    }
	    if(textIsValid(journalName)) {
		// Title match ignores case, so "Journal of X" and "JOURNAL OF X" end up in the same
		// journal.
		for(JournalInfo ji: journalList) {
		    if(journalName.equalsIgnoreCase(ji.getTitle())) {
			JournalArticles ja = journal2articles.get(ji);
			if(ja == null) {
			    journal2articles.put(ji, ja = new JournalArticles());
			}
			ja.regist(k, article);
			return true;
		    }
		}
		// No title matched, so a journal is created from the name alone. It gets the article's
		// ISSN when that one is well-formed, so later articles can match it by ISSN.
		JournalInfo ji = new JournalInfo(edb, journalName);
		journalList.add(ji);
		ji.idx = journalList.size() + 1;
		issn = article.getISSN();
		if(textIsISSN(issn)) {
		    ji.issnSet.add(issn);
		}
		JournalArticles ja = new JournalArticles();
		journal2articles.put(ji, ja);
		ja.regist(k, article);
		return true;
	    }
	}
	// Reached in stage 1 whenever the ISSN matches fail, and in stage 2 only when the magazine
	// name is missing or empty.
	return false;
    }

    /**
     * These are taken over from p_works by classifyArticleIntoJournal() and then refer to the same
     * collections, not copies.
     */
    Set<Logistics.Id<jp.ac.ixteria.db.logistics.Scopus.ArticleIdHandler>> s_scopus_articles_anytime = new HashSet<>();
    Map<UTLFId, EdbArticle> m_scopus_articles = new HashMap<>();

    /**
     * Listings with at most this many articles start expanded. Larger ones start collapsed.
     */
    static final int InitialExpandArticles = 16;

    /**
     * Both are built by analyze(). scopusAnalyzer is read by the metric cells, the summaries, the
     * "Ret" column and the extra articles in the Scopus listings.
     */
    Analyzer edbAnalyzer;
    Analyzer.AnalyzerScopus scopusAnalyzer;

    /**
     * Must run after classifyWorks, because it reads the kind sets. Every article gets a stage-1
     * attempt before any stage-2 attempt, so journals built from magazine records in the first
     * pass can absorb articles by ISSN before stage 2 creates name-only journals.
     */
    void classifyArticleIntoJournal() {
	s_all_articles = new WorksRetriever.EIDSet[Works.Article.myKinds.length];
	// Shares p_works' Scopus collections instead of keeping this object's own.
	m_scopus_articles = p_works.m_scopus_articles;
	s_scopus_articles_anytime = p_works.s_scopus_articles_anytime;
	for(int k = 0; k < s_all_articles.length; k++) {
	    s_all_articles[k] = new WorksRetriever.EIDSet(p_works.s_kind[k]);
	}
	// First pass: ISSN and magazine-based matching only. The results are discarded, because the
	// second pass repeats them.
	for(int k = 0; k < p_works.s_kind.length; k++) {
	    for(EdbEID eid: p_works.s_kind[k]) {
		classifyArticleIntoJournal(k, edb.getArticle(eid), 1);
	    }
	}
	// Second pass: re-registering an article already placed has no effect, because the kind sets
	// are sets. Whatever still fails goes into the unknown set.
	for(int k = 0; k < p_works.s_kind.length; k++) {
	    for(EdbEID eid: p_works.s_kind[k]) {
		EdbArticle article = edb.getArticle(eid);
		if(!classifyArticleIntoJournal(k, article, 2)) {
		    unknownJournalArticles.regist(k, article);
		}
	    }
	}
    }

    class Count {
	int u, l;
	Count() {
	    u = l = 0;
	}
    }

    /**
     * Button that calls the page's block_expander script with the target div id and display value.
     * on only picks the first label ("Collapse" or "Expand"), so it should agree with the div's
     * initial display style.
     */
    static HTML.Tag createExpander(String id, String dp, boolean on) {
	return new HTML.Tag("input",
			    Attr.v_onclick("block_expander(this, '" + id + "', '" + dp + "');"),
			    Attr.v_type("button"),
			    Attr.v_value(on ? "Collapse" : "Expand"),
			    TextSize.p70
	       );
    }


    /**
     * Takes the person's affiliation subtitle, keeps only the text before the first "/" and then
     * before the first ".", and maps a fixed set of unit names to short labels. "A/B.C" becomes
     * "A". A separator at index 0 is left in place.
     */
    protected String getAffiliation(EdbPerson person) {
	EdbCaption cap = person.getCaption(137);
	String aff = cap.getSubJapanese();
	if(textIsValid(aff)) {
	    int idx = aff.indexOf("/");
	    if(idx > 0) {
		aff = aff.substring(0, idx);
	    }
	    idx = aff.indexOf(".");
	    if(idx > 0) {
		aff = aff.substring(0, idx);
	    }
	    // Exact, case-sensitive matches only. Two different unit names both map to the same short
	    // label further down.
	    if("大学院ソシオ・アーツ・アンド・サイエンス研究部".equals(aff)) {
		aff = "SAS";
	    }
	    if("大学院ヘルスバイオサイエンス研究部".equals(aff)) {
		aff = "HBS";
	    }
	    if("大学院医歯薬学研究部".equals(aff)) {
		aff = "医歯薬学";
	    }
	    if("大学院ソシオテクノサイエンス研究部".equals(aff)) {
		aff = "STS";
	    }
	    if("大学院社会産業理工学研究部".equals(aff)) {
		aff = "社産理工";
	    }
	    if("大学院生物資源産業学研究部".equals(aff)) {
		aff = "生物資源";
	    }
	    if("疾患酵素学研究センター".equals(aff)) {
		aff = "酵素";
	    }
	    if("疾患プロテオゲノム研究センター".equals(aff)) {
		aff = "ゲノム";
	    }
	    if("ゲノム機能研究センター".equals(aff)) {
		aff = "ゲノム";
	    }
	    if("アイソトープ総合センター".equals(aff)) {
		aff = "アイソ";
	    }
	    if("AWAサポートセンター".equals(aff)) {
		aff = "AWA";
	    }
	    if("アドミッションセンター".equals(aff)) {
		aff = "アドミ";
	    }
	    if("ポストLEDフォトニクス研究所".equals(aff)) {
		aff = "pLED";
	    }
	    if("バイオイノベーション研究所".equals(aff)) {
		aff = "BIRC";
	    }
	    if("先端酵素学研究所".equals(aff)) {
		aff = "先端酵素";
	    }
	    if("放射線総合センター".equals(aff)) {
		aff = "放射線";
	    }
	    if("先端研究推進センター".equals(aff)) {
		aff = "先端研究";
	    }
	    if("キャンパスライフ健康支援センター".equals(aff)) {
		aff = "キャンパスライフ";
	    }
	}
	return aff;
    }

    /**
     * Returns one line per author who is a teacher in this object's period, formatted as "name
     * (affiliation)". Scopus articles go through the AUID-based overload instead.
     */
    private CharSequence getAuthors(EdbArticle article) {
	// The cast selects the Scopus.Article overload at compile time. Without it this method would
	// call itself forever.
	if(article instanceof Scopus.Article) {
	    return getAuthors((Scopus.Article)article);
	}
	else {
	StringBuilder authors = new StringBuilder();
	// EDB authors without a valid person EID are external or unlinked and are skipped.
	for(EdbDatum datum: article.authors()) {
	    if(!datum.eidIsValid()) {
		continue;
	    }
	    EdbPerson person = edb.getPerson(datum);
	    if(person != null && person.isTeacher(getPeriod())) {
		if(textIsValid(authors)) {
		    authors.append("\n");
		}
		EdbCaption cap = person.getCaption(137);
		authors.append(cap.getMainJapanese());
		String aff = getAffiliation(person);
		if(textIsValid(aff)) {
		    authors.append(" (" + aff + ")");
		}
	    }
	}
	return authors;
	}
    }

    /**
     * Maps each Scopus author ID to its equivalent EDB person EIDs and lists the first one that is
     * a teacher in this object's period. Authors without an ID are skipped.
     */
    private CharSequence getAuthors(Scopus.Article article) {
	StringBuilder authors = new StringBuilder();
	for(Scopus.AuInfo auInfo: article.getAuInfos()) {
	    UTLFId auid = auInfo.getId();
	    if(auid == null) {
		continue;
	    }
	    // Candidate IDs whose local part does not parse to a valid EID are skipped.
	    for(Logistics.Id id: EdbReport.eqIdRetriever.retrieveEqIds(auid, EID.idHandler)) {
		EdbEID eid = new EdbEID(textToInteger(id.getLocalId(1)));
		if(!eid.isValid()) {
		    continue;
		}
		EdbPerson person = edb.getPerson(eid);
		if(person != null && person.isTeacher(getPeriod())) {
		    if(textIsValid(authors)) {
			authors.append("\n");
		    }
		    EdbCaption cap = person.getCaption(137);
		    authors.append(cap.getMainJapanese());
		    String aff = getAffiliation(person);
		    if(textIsValid(aff)) {
			authors.append(" (" + aff + ")");
		    }
		    // Stops after the first matching person, so one Scopus author yields at most one line.
		    break;
		}
	    }
	}
	return authors;
    }

    /**
     * Lists the corresponding authors of a Scopus article, one per line, as "name ＠ affiliation".
     * Authors from our organization get a "☆" prefix and, where found, their EDB name and short
     * affiliation in full-width parentheses.
     */
    private CharSequence getCorrespondingAuthors(String scopusid) {
	StringBuilder authors = new StringBuilder();
	List<ArticleAbstract.AuthorInfo> l_authors
	    = ArticleAbstract.extrdbRetrieveAuthorInfo(eid.idHandler.createId(scopusid));
	HashSet<UTLFId> s_printed = new HashSet<>();
	// The order is: our authors first, then author number, name, author ID and affiliation ID,
	// with the retrieval value as the last tie-breaker. A TreeSet drops any entry that compares
	// equal to one already present.
	TreeSet<ArticleAbstract.AuthorInfo> ts_authors = new TreeSet<>(new Comparator<ArticleAbstract.AuthorInfo>() {
		@Override
		public int compare(ArticleAbstract.AuthorInfo ai1, ArticleAbstract.AuthorInfo ai2) {
		    int v;
		    if((v = (ai1.ours ? 0 : 1) - (ai2.ours ? 0 : 1)) != 0) {
			return v;	/* placed ours authors first */
		    }
		    if((v = ai1.aunth - ai2.aunth) != 0) { /* auth number */
			return v;
		    }
		    if(textIsValid(ai1.auname) && textIsValid(ai2.auname)) { /* auth name */
			if((v = ai1.auname.compareTo(ai2.auname)) != 0) {
			    return v;
			}
		    }
		    if(ai1.auid != null && ai2.auid != null) { /* auth-id */
			if((v = ai1.auid.compareTo(ai2.auid)) != 0) {
			    return v;
			}
		    }
		    if(ai1.afid != null && ai2.afid != null) { /* aff-id */
			if((v = ai1.afid.compareTo(ai2.afid)) != 0) {
			    return v;
			}
		    }
		    return (int)(ai1.v_retr - ai2.v_retr); /* in case of retr id */
		}
	    });
	// Entries that the comparator finds equal are merged here. An author listed under several
	// affiliations keeps separate entries, because the affiliation IDs differ.
	ts_authors.addAll(l_authors);
	for(ArticleAbstract.AuthorInfo auInfo: ts_authors) {
	    // Only the first entry per author ID, in the order above, is printed, so a
	    // multi-affiliation author appears once. Our own affiliation wins, since our authors sort
	    // first.
	    if(s_printed.contains(auInfo.auid)) {
		continue;
	    }
	    // Only corresponding authors are listed. Other authors are not added to s_printed, so a
	    // corresponding entry for them later in the order can still be printed.
	    if(auInfo.corre) {
		s_printed.add(auInfo.auid);
		if(textIsValid(authors)) {
		    authors.append("\n");
		}
		if(auInfo.ours) {
		    authors.append("☆");
		}
		authors.append(auInfo.auname).append(" ＠ ").append(auInfo.afname);
		// The EDB name lookup uses the same AUID-to-EID mapping as getAuthors. An author without
		// an ID keeps only the Scopus name and affiliation.
		if(auInfo.ours) {
		    UTLFId auid = auInfo.auid;
		    if(auid == null) {
			continue;
		    }
		    boolean printed = false;
		    for(Logistics.Id id: EdbReport.eqIdRetriever.retrieveEqIds(auid, EID.idHandler)) {
			EdbEID eid1 = new EdbEID(textToInteger(id.getLocalId(1)));
			if(!eid1.isValid()) {
			    continue;
			}
			EdbPerson person = edb.getPerson(eid1);
			if(person != null && person.isTeacher(getPeriod())) {
			    EdbCaption cap = person.getCaption(137);
			    authors.append("（").append(cap.getMainJapanese());
			    String aff = getAffiliation(person);
			    if(textIsValid(aff)) {
				authors.append(" (" + aff + ")");
			    }
			    authors.append("）");
			    break;
			}
		    }
		}
	    }
	}
	return authors;
    }


    /**
     * Both analyzers are rebuilt from the current p_works. Call this after classification and
     * before any builder that reads edbAnalyzer or scopusAnalyzer.
     */
    void analyze() {
	edbAnalyzer = new Analyzer.AnalyzerEDB(edb, this, p_works);
	edbAnalyzer.analyze();
	scopusAnalyzer = new Analyzer.AnalyzerScopus(edb, this, p_works);
	scopusAnalyzer.analyze();
    }

    /**
     * Builds the per-year EDB count table and the EDB graph images. The HTML output gets a
     * captioned table and thumbnail links. The USS output gets the bare rows.
     */
    Content createEDBGraph(WorksPage page) {
	int targetYears = manager.getYears();

	// The file base name includes the table's XN, so pages for different tables in one directory
	// do not overwrite each other's images.
	String fn = page.getFilename() + "-" + p_works.tbl.getTable().getXN() + "-edb";
	WorksPage.FMT fmt = new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS);
	Container container = new Container();
	Analyzer analyzer = edbAnalyzer;

	Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	Container rows = new Container();
	/* description */
	table.add(new Container(CT.TableCaption,
				new Text(targetYears + "年間のEDB論文数"),
				Text.Space,
				createBlock(TextSize.p90)
				.add(new Text("("),
				     new Text("説明")
				     .linkTo("../../html/description.html#edb", Attr.v_target("description")),
				     new Text(")")
				     )));
	// The header row holds the label cell and then one cell per target year from the manager.
	rows.add(page.limitFMT(fmt, createTableRow().add(createCell("項目"), manager.createYearsHeader()).enclosedBy(CT.TableHead, TextSize.p90)));

	for(Analyzer.VK vk: new Analyzer.VK[] {
		Analyzer.VK.Number,
	    }) {
	    Container row = createTableRow();
	    row.add(createCell(analyzer.getName(vk), CellType.Header));
	    for(int y = 0; y < targetYears; y++) {
		// Years with no articles show "---" for every value key except Number, which shows the 0
		// itself.
		if(analyzer.getNumberOfArticles(y) == 0 && vk != Analyzer.VK.Number) {
		    row.add(createCell(new HTML.Text("---"), TextAlign.Center));
		    continue;
		}
		if(analyzer.isInteger(vk)) {
		    int v = (int)analyzer.getValue(y, vk);
		    row.add(createCell(new IntegerText(v), TextAlign.Right));
		}
		else {
		    double v = analyzer.getValue(y, vk);
		    row.add(createCell(new RealText(analyzer.numFractions(vk), v), TextAlign.Right));
		}
	    }
	    rows.add(page.limitFMT(fmt, row));
	}
	// The same rows container goes into the HTML table and directly into the USS output.
	container.add(page.limitFMT(WorksPage.F_HTML, table.add(rows)));
	container.add(page.limitFMT(WorksPage.F_USS, rows));
	// Graphs are written under the configured output directory, and the returned count says how
	// many images were produced.
	int num = makeWorksGraphEDB(caption, EdbReport.opConfig.dstdir + "/" + page.getDir0() + "/" + fn, p_works, analyzer);

	Container div = new Container(CT.Division, TextAlign.Center);
	// Thumbnails are numbered from 1 to num, matching the "-1", "-2" suffixes that
	// makeWorksGraphEDB adds to fn.
	for(int i = 1; i <= num; i++) {
	    div.add(createImage(fn + "-" + i + ".png", Attr.v_alt("Graph"), Attr.v_width("256"), Attr.v_height("192"), Style.Display_inline).linkTo(fn + "-" + i + ".png", Attr.Target_blank));
	}
	container.add(page.limitFMT(WorksPage.F_HTML, div));
	return container;
    }

    /**
     * Opens the EDB article page, adds a heading, a link list and the EDB graph to mainPage, then
     * hands the listing to a worker. The page is closed by printEDBPapersListing, not here.
     */
    Content createEDBPapersDetail() {
	WorksPage page = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2, getMainFilename("edb"));
	// The page is placed in a directory named by the subject's XN and EID, two levels below the
	// root.
	page.setUSSOutputMask(64);
	EdbReport.openPage(page, "EDB 収録論文 (" + caption + ")", WorksPage.F_HTML, WorksPage.F_USS);

	Container container = new Container();
	Container heading = createHeading(2, new Text("EDB 収録論文"));
	// "& ~1" clears the lowest bit of the page's format mask before the media link to mainPage is
	// made.
	heading.add(createBlock(new Container(new Text(" ("),
					      page.createLinkToMedia(mainPage, new WorksPage.FMT(page.getFormat().getFMT() & ~1)),
					      new Text(")")),
				TextSize.p90));
	container.add(mainPage.limitFMT(WorksPage.F_HTML, heading));
	Container div = new Container(CT.Division, Attr.Class_contents);
	div.add(mainPage.limitFMT(WorksPage.F_HTML,
			createListing(ListingType.Definition)
			.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "classified-by-journals", null, "ジャーナル別分類")),
			     createDefinitionDescription("EDB 収録論文をジャーナル別に分類してリストしたもの．")
		    )));
	div.add(createEDBGraph(mainPage));
	// The listing runs on a manager worker thread, so it must only read journalList and
	// journal2articles, which are complete by this point.
	manager.startWorker(this::printEDBPapersListing, page, 0);
	return container.add(div);
    }

    /**
     * Prints the journal-grouped table of EDB articles to page and closes it. Rows follow
     * journalList order and then kind order. Articles in unknownJournalArticles are not listed.
     */
    public void printEDBPapersListing(WorksPage page) {
	String divId = "classified-by-journals";
	page.print(WorksPage.F_HTML,
		   createHeading(2, Attr.v_id(divId))
		   .add(new Text("Classified by Journals"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-journals", Attr.v_target("description")), new Text(")")),
			createExpander("block-" + divId, "block", false)));

	Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	table.add(createTableTitle("Classified by Journals"));
	Container html_row1, html_row2;
	html_row1 = createTableRow();
	html_row2 = createTableRow();
	Container uss_row = createTableRow();
	// The Journal and Paper columns get fixed widths. All EDB columns span both HTML header rows.
	for(WorksColumn wc: Article_EDBColumns) {
	    Attr vw = null;
	    switch(wc.getName()) {
	    case "Journal":
		vw = Attr.v_width("10%");
		break;
	    case "Paper":
		vw = Attr.v_width("30%");
		break;
	    }
	    html_row1.add(createCell(2, 1, wc.getName(), CellType.Header, vw));
	    uss_row.add(createCell(wc.getFullName()));
	}
	// Adds the Scopus and TUIR column groups to the header. Their column order must match
	// createArticleAboutScopus and createArticleAboutTUIR.
	createHeaderColumns("Scopus", html_row1, html_row2, uss_row, Article_ScopusColumns);
	createHeaderColumns("TUIR", html_row1, html_row2, uss_row, Article_TUIRColumns);
	table.add(page.limitFMT(WorksPage.F_HTML, new Container(html_row1, html_row2)));
	table.add(page.limitFMT(WorksPage.F_USS, uss_row));
	/* ジャーナル毎 */
	for(JournalInfo ji: journalList) {
	    JournalArticles ja = journal2articles.get(ji);
	    if(ja == null) {
		continue;
	    }
	    for(Set<EdbEID> s_eids: ja.s_articles) {
		for(EdbEID eid: s_eids) {
		    EdbArticle article = edb.getArticle(eid);
		    if(article == null) {
			continue;
		    }
		    Container row = createTableRow();
		    row.add(createArticleAboutEDB(page, ji, article, null));
		    row.add(createArticleAboutScopus(article, Article_ScopusColumns, createCell().bgc("#c0ffe0")));
		    row.add(createArticleAboutTUIR(article, Article_TUIRColumns, createCell().bgc("#c4e3ff")));
		    table.add(row);
		}
	    }
	}
	// The table is written to both formats inside a div that starts hidden and is toggled by the
	// expander in the heading.
	page.print(new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		   table.enclosedBy(CT.Division, Attr.v_id("block-" + divId), Attr.Class_contents, Style.Display_none));
	// Closes the page that createEDBPapersDetail opened before starting this worker.
	EdbReport.closePage(page);
    }



    /**
     * Builds a per-year table and graph images for the Scopus value keys in vk_list. The subject
     * and area arguments narrow the scope and change the file name, caption and header layout.
     */
    private Content createScopusGraph(WorksPage page, Analyzer.VK[] vk_list, Analyzer analyzer, Subject subject, SubjectArea area) {
	int targetYears = manager.getYears();

	String fn = page.getFilename() + "-" + p_works.tbl.getTable().getXN() + "-scopus";
	// An area code takes precedence over a subject code in the file name. The overall graph, with
	// neither, has no suffix.
	if(area != null) {
	    fn += "-" + area.getCode("unknown");
	}
	else
	if(subject != null) {
	    fn += "-" + subject.getCode("unknown");
	}
	Container container = new Container();
	WorksPage.FMT fmt = new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS);
	Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	Container rows = new Container();
	// Only the overall table gets the descriptive caption. Subject and area tables appear nested
	// under headings that already describe them.
	if(subject == null) {
	    /* description */
	    table.add(new Container(CT.TableCaption,
				    new Text(targetYears + "年間のScopus論文数および被引用数"),
				    Text.Space,
				    createBlock(TextSize.p90)
				    .add(new Text("("),
					 new Text("説明")
					 .linkTo("../../html/description.html#scopus", Attr.v_target("description")),
					 new Text(")")
					 ))
			      );
	}
	// Subject and Area columns go to USS only, so the flat export can tell the subject tables
	// apart.
	Container row = createTableRow();
	row.add(page.limitFMT(WorksPage.F_USS, createCell("Subject")));
	row.add(page.limitFMT(WorksPage.F_USS, createCell("Area")));
	row.add(createCell("項目"));
	row.add(manager.createYearsHeader());
	// The overall header is shared by both formats. Subject headers are split so that only the
	// HTML output gets the thead wrapper.
	if(subject == null) {
	    rows.add(row.enclosedBy(CT.TableHead, TextSize.p90));
	}
	else {
	    rows.add(page.limitFMT(WorksPage.F_HTML, row.enclosedBy(CT.TableHead, TextSize.p90)));
	    rows.add(page.limitFMT(WorksPage.F_USS, row));
	}
	for(Analyzer.VK vk: vk_list) {
	    Container row1 = createTableRow();
	    row1.add(page.limitFMT(WorksPage.F_USS, createCell(subject != null ? subject.getName("Unknown") : "(ALL)", CellType.Header)));
	    row1.add(page.limitFMT(WorksPage.F_USS, createCell(area != null ? area.getName("Unknown") : "(ALL)", CellType.Header)));
	    row1.add(createCell(analyzer.getName(vk), CellType.Header));
	    for(int y = 0; y < targetYears; y++) {
		// As in the EDB table, a year with no articles shows "---" for every key except the raw
		// count.
		if(analyzer.getNumberOfArticles(y) == 0 && vk != Analyzer.VK.Number) {
		    row1.add(createCell(new HTML.Text("---"), TextAlign.Center));
		    continue;
		}
		if(analyzer.isInteger(vk)) {
		    int v = (int)analyzer.getValue(y, vk);
		    row1.add(createCell(new IntegerText(v), TextAlign.Right));
		}
		else {
		    double v = analyzer.getValue(y, vk);
		    row1.add(createCell(new RealText(analyzer.numFractions(vk), v), TextAlign.Right));
		}
	    }
	    rows.add(page.limitFMT(fmt, row1));
	}
	container.add(page.limitFMT(WorksPage.F_HTML, table.add(rows)));
	container.add(page.limitFMT(WorksPage.F_USS, rows));
	// The returned count drives the thumbnails below, so both sides agree on the "-1" to "-num"
	// file suffixes.
	int num = makeWorksGraphScopus(caption, EdbReport.opConfig.dstdir + "/" + page.getDir0() + "/" + fn, p_works, vk_list, analyzer);

	Container div = new Container(CT.Division, TextAlign.Center);
	// Area graphs are drawn at half height.
	int width = 256, height = (area == null ? 192 : 96);
	for(int i = 1; i <= num; i++) {
	    div.add(createImage(fn + "-" + i + ".png", Attr.v_alt("Graph"), Attr.v_width(width+""), Attr.v_height(height+""), Style.Display_inline).linkTo(fn + "-" + i + ".png", Attr.Target_blank));
	    // A line break after every fourth thumbnail keeps four images per row.
	    if((i % 4) == 0) {
		div.add(Text.NewLine);
	    }
	}
	container.add(page.limitFMT(WorksPage.F_HTML, div));
	return container;
    }

    /**
     * Full list of value keys for the overall Scopus table. Membership in this list also decides
     * which graphs makeWorksGraphScopus draws; with this list it draws all twelve.
     */
    private static Analyzer.VK[] scopus_full_vk_list = new Analyzer.VK[] {
	Analyzer.VK.Number,
	Analyzer.VK.IntlNumber,
	Analyzer.VK.CompensatedJournalImpact_Sum,
	Analyzer.VK.CompensatedJournalImpact_Ave,
	Analyzer.VK.CompensatedJournalImpact_Max,
	Analyzer.VK.JournalRank_Sum,
	Analyzer.VK.JournalRank_Ave,
	Analyzer.VK.JournalRank_Max,
	Analyzer.VK.TimesCited_Sum,
	Analyzer.VK.TimesCited_Ave,
	Analyzer.VK.TimesCited_Max,
	Analyzer.VK.CompensatedArticleImpact_Sum,
	Analyzer.VK.CompensatedArticleImpact_Ave,
	Analyzer.VK.CompensatedArticleImpact_Max,
	Analyzer.VK.CompensatedArticleImpact_00,
	Analyzer.VK.CompensatedArticleImpact_02,
	Analyzer.VK.CompensatedArticleImpact_04,
	Analyzer.VK.CompensatedArticleImpact_06,
	Analyzer.VK.CompensatedArticleImpact_08,
	Analyzer.VK.CompensatedArticleImpact_10,
	Analyzer.VK.CompensatedArticleImpact_12,
	Analyzer.VK.CompensatedArticleImpact_14,
	Analyzer.VK.CompensatedArticleImpact_16,
	Analyzer.VK.CompensatedArticleImpact_18,
	Analyzer.VK.CompensatedArticleImpact_20,
	Analyzer.VK.CompensatedArticleImpact_30,
	Analyzer.VK.CompensatedArticleImpact_50,
	Analyzer.VK.CompensatedArticleImpact_100,
	Analyzer.VK.CompensatedArticleImpact_XX,
	Analyzer.VK.Number_Top1,
	Analyzer.VK.Number_Top5,
	Analyzer.VK.Number_Top10,
	Analyzer.VK.Number_Top25,
	Analyzer.VK.Number_Top50
    };

    /**
     * Builds the Scopus section of mainPage and starts workers for the main listing and for every
     * Scopus subject and area that has articles. Each subject and area gets its own page, summary
     * heading and graph. The pages are opened here and each worker closes its own.
     */
    Content createScopusPapersDetail() {
	Container container = new Container();

	Container div = new Container(CT.Division, Attr.Class_contents).bgc("#c0ffe0");
	WorksPage page = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2, getMainFilename("scopus"));
	page.setUSSOutputMask(64);
	EdbReport.openPage(page, "Scopus 収録論文 (" + caption + ")", WorksPage.F_HTML, WorksPage.F_USS);
	Container heading = createHeading(2).bgc("#c0ffe0");
	heading.add(
	    mainPage.createLinkTo(page, null, null, "Scopus 収録論文"),
	    createBlock(new Container(new Text(" ("),
				      page.createLinkToMedia(mainPage, new WorksPage.FMT(page.getFormat().getFMT() & ~1)),
				      new Text(")")),
			TextSize.p90)
	);
	container.add(mainPage.limitFMT(WorksPage.F_HTML, heading));
	Container list = createListing(ListingType.Definition);
	list.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "classified-by-subjects", null, "サブジェクト別分類")),
		createDefinitionDescription("Scopus 収録論文をサブジェクト別に分類してリストしたもの．（複数のサブジェクトに属する論文はサブジェクト毎に掲載される）")
		);
	list.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "classified-by-journals", null, "ジャーナル別分類")),
		createDefinitionDescription("Scopus 収録論文をジャーナル別に分類してリストしたもの．")
		);
	// The intl-collab and researcher lists are made only for organizations, because they iterate
	// the organization's affiliated persons.
	boolean makeRList = (this instanceof OWorks);
	if(makeRList) {
	    list.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "intl-collab", null, "国際共著論文リスト")),
		    createDefinitionDescription("Scopus 収録論文のうち国際共著論文にリスト化したもの．")
		    );
	}
	if(makeRList) {
	    list.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "researcher-paper", null, "研究者-論文リスト")),
		    createDefinitionDescription("Scopus 収録論文を研究者毎にリスト化したもの．")
		    );
	}
	if(makeRList) {
	    list.add(createDefinitionTerm().add(new Text(" ○"), mainPage.createLinkTo(page, "researcher-subject-area", null, "研究者-分野リスト")),
		     createDefinitionDescription("研究分野(Scopus)を研究者毎にリスト化したもの．")
	    );
	}
	div.add(mainPage.limitFMT(WorksPage.F_HTML, list));
	// The overall graph uses this object's scopusAnalyzer, so analyze must have run first.
	div.add(createScopusGraph(mainPage, scopus_full_vk_list, scopusAnalyzer, null, null));

	// The main listing gets no subject or area, which also makes it write the subject/area table
	// and the extra "scopus-for-databook" page.
	manager.startWorker(this::printScopusPapersListing, page, makeRList, null, null, 0);

	/* SUBJECTAREA based INDIVISUALS */
	for(Subject scopus_subject: Subject.getList()) {
	    Analyzer analyzer = new Analyzer.AnalyzerScopus(edb, this, p_works, scopus_subject);
	    analyzer.analyze();
	    int num = analyzer.getNumberOfArticles();
	    // Subjects without articles get no page, heading or worker.
	    if(num == 0) {
		continue;
	    }
	    // The filename uses getCode("unknown") while the div id below uses getCode(""). They
	    // differ only when a subject has no code.
	    WorksPage page1 = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2,
					    getMainFilename("scopus-" + scopus_subject.getCode("unknown")));
	    page1.setUSSOutputMask(64);
	    EdbReport.openPage(page1, "Scopus 収録論文(" + scopus_subject.getName("unknown") + ") (" + caption + ")", WorksPage.F_HTML, WorksPage.F_USS);
	    Container heading3 = createHeading(3, "Subject: ").bgc("#c0ffe0");
	    heading3.add(
		mainPage.createLinkTo(page1, null, null, scopus_subject.getName("Unknown")),
		createBlock(new Container(new Text(" --- ("),
					  new Text("論文数=" + textFromLong3g(num)), new Text(", "),
					  new Text("国際共著=" + textFromLong3g(analyzer.getNumberOfIntlArticles())), new Text(", "),
					  new Text("ΣSNIP=" + textFromReal3g(3, analyzer.getValue(Analyzer.VK.CompensatedJournalImpact_Sum))), new Text(", "),
					  new Text("ΣTC=" + textFromLong3g((long)analyzer.getValue(Analyzer.VK.TimesCited_Sum))), new Text(", "),
					  new Text("ΣFWCI=" + textFromReal3g(3, analyzer.getValue(Analyzer.VK.CompensatedArticleImpact_Sum))), new Text(")"))
			    , TextSize.p90)
	    );
	    String divId = "scopus-subject-" + scopus_subject.getCode("");
	    heading3.add(createExpander("block-" + divId, "block", false));
	    div.add(mainPage.limitFMT(WorksPage.F_HTML, heading3));
	    Container div1 = new Container(CT.Division, Attr.v_id("block-" + divId), Attr.Class_contents, Style.Display_none);
	    // Subject and area graphs use a short key list. In makeWorksGraphScopus this yields three
	    // images: international collaborations, ΣImpact and ΣFWCI.
	    div1.add(createScopusGraph(mainPage,
				       new Analyzer.VK[] {
					   Analyzer.VK.Number,
					   Analyzer.VK.IntlNumber,
					   Analyzer.VK.CompensatedJournalImpact_Sum,
					   Analyzer.VK.TimesCited_Sum,
					   Analyzer.VK.CompensatedArticleImpact_Sum,
					   Analyzer.VK.Number_Top10
				       },
				       analyzer, scopus_subject, null));
	    // Areas are analyzed the same way within the subject, and an area without articles is
	    // skipped.
	    for(SubjectArea scopus_subject_area: scopus_subject.getAreas()) {
		Analyzer analyzer2 = new Analyzer.AnalyzerScopus(edb, this, p_works, scopus_subject, scopus_subject_area);
		analyzer2.analyze();
		int num2 = analyzer2.getNumberOfArticles();
		if(num2 == 0) {
		    continue;
		}
		WorksPage page2 = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2,
						getMainFilename("scopus-" + scopus_subject.getCode("unknown") + "-" + scopus_subject_area.getCode("unknown")));
		page2.setUSSOutputMask(64);
		EdbReport.openPage(page2, "Scopus 収録論文(" + scopus_subject.getName("unknown") + " / " + scopus_subject_area.getName("unknown") + ") (" + caption + ")", WorksPage.F_HTML, WorksPage.F_USS);
		Container heading4 = createHeading(4, "Area: ").bgc("#c0ffe0");
		heading4.add(
		    mainPage.createLinkTo(page2, null, null, scopus_subject_area.getName("Unknown")),
		    createBlock(new Container(new Text(" --- ("),
					      new Text("論文数=" + textFromLong3g(num2)), new Text(", "),
					      new Text("国際共著=" + textFromLong3g(analyzer2.getNumberOfIntlArticles())), new Text(", "),
					      new Text("ΣSNIP=" + textFromReal3g(3, analyzer2.getValue(Analyzer.VK.CompensatedJournalImpact_Sum))), new Text(", "),
					      new Text("ΣTC=" + textFromLong3g((long)analyzer2.getValue(Analyzer.VK.TimesCited_Sum))), new Text(", "),
					      new Text("ΣFWCI=" + textFromReal3g(3, analyzer2.getValue(Analyzer.VK.CompensatedArticleImpact_Sum))), new Text(")"))
				, TextSize.p90)
		);
		String divId2 = "scopus-subject-area-" + scopus_subject_area.getCode("");
		heading4.add(createExpander("block-" + divId2, "block", false));
		div1.add(mainPage.limitFMT(WorksPage.F_HTML, heading4));
		div1.add(createScopusGraph(mainPage,
					   new Analyzer.VK[] {
					       Analyzer.VK.Number,
					       Analyzer.VK.IntlNumber,
					       Analyzer.VK.CompensatedJournalImpact_Sum,
					       Analyzer.VK.TimesCited_Sum,
					       Analyzer.VK.CompensatedArticleImpact_Sum,
					       Analyzer.VK.Number_Top10
					   },
					   analyzer2, scopus_subject, scopus_subject_area)
					   .enclosedBy(CT.Division, Attr.v_id("block-" + divId2), TextSize.p90, Style.Display_none));
		// Each area listing runs on its own worker and closes page2 when finished.
		manager.startWorker(this::printScopusPapersListing, page2, false, scopus_subject, scopus_subject_area, 0);
	    }
	    div.add(div1);
	    // Started after all area workers of this subject, and closes page1.
	    manager.startWorker(this::printScopusPapersListing, page1, false, scopus_subject, null, 0);
	}
	return container.add(div);
    }

    /**
     * Prints the Scopus listings onto page and closes it. With no subject, it also writes a
     * data-book page and a table grouped by subject and area. With a subject or area, the journal
     * and intl-collab tables keep only articles whose journal is in that subject or area.
     * Researcher tables are added only when makeRList is set.
     */
    public void printScopusPapersListing(WorksPage page, boolean makeRList, Subject scopus_subject, SubjectArea scopus_subject_area) {
	/* Subject, SubjectArea indep articles listing */
	if(scopus_subject == null) {
	    WorksPage scopusPage = new WorksPage(edb, new File(subject.getXN() + "/" + subject.eid()), 2, "scopus-for-databook");
	    EdbReport.openPage(scopusPage, "Scopus 収録論文 (" + caption + ")", WorksPage.F_HTML, WorksPage.F_USS);
	    scopusPage.print(WorksPage.F_HTML, createHeading(2, scopusPage.createLinkTo(page, null, null, "Scopus 収録論文")));
	    Content con = createScopusGraph(scopusPage, scopus_full_vk_list, scopusAnalyzer, null, null);
	    scopusPage.print(WorksPage.F_HTML, con.enclosedBy(CT.Division, Attr.Class_contents));
	    scopusPage.print(WorksPage.F_USS, createTable().add(createTableTitle("Scopus論文"), con));

	    EdbReport.closePage(scopusPage);
	}

	// The subject/area table is built only for the main listing. It repeats each article once for
	// every subject and area pair that its journal is classified under.
	if(scopus_subject == null) {
	    Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	    table.add(createTableTitle("Classified by Subjects"));
	    Container html_row1, html_row2;
	    html_row1 = createTableRow();
	    html_row2 = createTableRow();
	    Container uss_row = createTableRow();
	    html_row1.add(createCell(2, 1, "Subject", CellType.Header));
	    uss_row.add(createCell("Subject"));
	    html_row1.add(createCell(2, 1, "Area", CellType.Header));
	    uss_row.add(createCell("Area"));
	    for(WorksColumn wc: Article_EDBColumns) {
		Attr vw = null;
		switch(wc.getName()) {
		case "Journal": vw = Attr.v_width("10%"); break;
		case "Paper": vw = Attr.v_width("30%"); break;
		}
		html_row1.add(createCell(2, 1, wc.getName(), CellType.Header, vw));
		uss_row.add(createCell(wc.getFullName()));
	    }
	    createHeaderColumns("Scopus", html_row1, html_row2, uss_row, Article_ScopusColumns);
	    createHeaderColumns("TUIR", html_row1, html_row2, uss_row, Article_TUIRColumns);
	    table.add(page.limitFMT(WorksPage.F_HTML, new Container(html_row1, html_row2)));
	    table.add(page.limitFMT(WorksPage.F_USS, uss_row));
	    /* サブジェクト・エリア毎 */
	    int count = 0;
	    // The loop variable named subject hides the field subject inside this block.
	    for(Subject subject: Subject.getList()) {
		for(SubjectArea area: subject.getAreas()) {
		    for(JournalInfo ji: journalList) {
			JournalArticles ja = journal2articles.get(ji);
			if(ja == null) {
			    continue;
			}
			for(Set<EdbEID> s_eids: ja.s_articles) {
			    for(EdbEID eid: s_eids) {
				EdbArticle article = edb.getArticle(eid);
				if(article == null) {
				    continue;
				}
				// A negative citation count means no Scopus record was resolved, and such articles
				// are left out of every Scopus listing.
				int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
				if(s_tc < 0) {
				    continue;
				}
				JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
				if(jm_scopus == null) {
				    continue;
				}
				// Keeps the article only under subjects and areas listed for its journal. Without
				// this test, every article would appear under every subject and area pair.
				if(!jm_scopus.getSubjects().contains(subject.getId())) {	/* DUPLICATED SUBJECT RESULT FILTERING */
				    continue;
				}
				if(!jm_scopus.getSubjectAreas().contains(area.getId())) {	/* DUPLICATED AREA RESULT FILTERING */
				    continue;
				}
				Container row = createTableRow();
				row.add(createCell(subject.getName("(Unknown)")));
				row.add(createCell(area.getName("(Unknown)")));
				row.add(createArticleAboutEDB(page, ji, article, area));
				row.add(createArticleAboutScopus(article, Article_ScopusColumns, createCell().bgc("#c0ffe0")));
				row.add(createArticleAboutTUIR(article, Article_TUIRColumns, createCell().bgc("#c4e3ff")));
				table.add(row);
				count++;
			    }
			}
		    }
		}
	    }

	    String divId = "classified-by-subjects";
	    page.print(WorksPage.F_HTML,
		       createHeading(2, Attr.v_id(divId))
		       .add(new Text("Classified by Subjects"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-subjects", Attr.v_target("description")), new Text(")")),
			    createExpander("block-" + divId, "block", false))
	    );
	    page.print(new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		       new Container(WorksColumn.createDescriptionTable("説明(Classified by Subjects)", Article_SubjectAreaColumns, Article_EDBColumns, Article_ScopusColumns, Article_TUIRColumns),
				     table).enclosedBy(CT.Division, Attr.v_id("block-" + divId), Attr.Class_contents, Style.Display_none));
	}


	// The journal table is built for every call. Only the filters below differ between the main,
	// subject and area listings.
	Container table = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	table.add(createTableTitle("Classified by Journals"));
	Container html_row1, html_row2;
	html_row1 = createTableRow();
	html_row2 = createTableRow();
	Container uss_row = createTableRow();
	for(WorksColumn wc: Article_EDBColumns) {
	    Attr vw = null;
	    switch(wc.getName()) {
	    case "Journal": vw = Attr.v_width("10%"); break;
	    case "Paper": vw = Attr.v_width("30%"); break;
	    }
	    html_row1.add(createCell(2, 1, wc.getName(), CellType.Header, vw));
	    uss_row.add(createCell(wc.getFullName()));
	}
	createHeaderColumns("Scopus", html_row1, html_row2, uss_row, Article_ScopusColumns);
	createHeaderColumns("TUIR", html_row1, html_row2, uss_row, Article_TUIRColumns);
	table.add(page.limitFMT(WorksPage.F_HTML, new Container(html_row1, html_row2)));
	table.add(page.limitFMT(WorksPage.F_USS, uss_row));
	/* ジャーナル毎 */
	int count = 0;
	for(JournalInfo ji: journalList) {
	    JournalArticles ja = journal2articles.get(ji);
	    if(ja == null) {
		continue;
	    }
	    for(Set<EdbEID> s_eids: ja.s_articles) {
		for(EdbEID eid: s_eids) {
		    EdbArticle article = edb.getArticle(eid);
		    if(article == null) {
			continue;
		    }
		    int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
		    if(s_tc < 0) {
			continue;
		    }
		    JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
		    // When no subject or area is given, a missing metrics record does not exclude the
		    // article. With a filter set, it does.
		    if(scopus_subject != null && (jm_scopus == null || !jm_scopus.getSubjects().contains(scopus_subject.getId()))) {	/* DUPLICATED SUBJECT RESULT FILTERING */
			continue;
		    }
		    if(scopus_subject_area != null && (jm_scopus == null || !jm_scopus.getSubjectAreas().contains(scopus_subject_area.getId()))) { /* DUPLICATED AREA RESULT FILTERING */
			continue;
		    }
		    Container row = createTableRow();
		    row.add(createArticleAboutEDB(page, ji, article, null));
		    row.add(createArticleAboutScopus(article, Article_ScopusColumns, createCell().bgc("#c0ffe0")));
		    row.add(createArticleAboutTUIR(article, Article_TUIRColumns, createCell().bgc("#c4e3ff")));
		    table.add(row);
		    count++;
		}
	    }
	}
	// Scopus-only articles found by the analyzer are appended with no journal info, so
	// createArticleAboutEDB takes their journal name from the magazine caption.
	for(EdbArticle article: scopusAnalyzer.l_scopus_additionals) {
	    int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
	    if(s_tc < 0) {
		continue;
	    }
	    JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
	    if(scopus_subject != null && (jm_scopus == null || !jm_scopus.getSubjects().contains(scopus_subject.getId()))) {	/* DUPLICATED SUBJECT RESULT FILTERING */
		continue;
	    }
	    if(scopus_subject_area != null && (jm_scopus == null || !jm_scopus.getSubjectAreas().contains(scopus_subject_area.getId()))) { /* DUPLICATED AREA RESULT FILTERING */
		continue;
	    }
	    Container row = createTableRow();
	    row.add(createArticleAboutEDB(page, null, article, null));
	    row.add(createArticleAboutScopus(article, Article_ScopusColumns, createCell().bgc("#c0ffe0")));
	    row.add(createArticleAboutTUIR(article, Article_TUIRColumns, createCell().bgc("#c4e3ff")));
	    table.add(row);
	    count++;
	}

	String divId = "classified-by-journals";
	page.print(WorksPage.F_HTML,
		   createHeading(2, Attr.v_id(divId))
		   .add(new Text("Classified by Journals"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-journals", Attr.v_target("description")), new Text(")")),
			createExpander("block-" + divId, "block", (count <= InitialExpandArticles))));
	// The list starts expanded when it has 16 rows or fewer, for example 10, and collapsed above
	// that, for example 17. The expander label above uses the same test.
	page.print(new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		   new Container(WorksColumn.createDescriptionTable("説明(Classified by Journals)", Article_EDBColumns, Article_ScopusColumns, Article_TUIRColumns), table)
		   .enclosedBy(CT.Division, Attr.v_id("block-" + divId), Attr.Class_contents, count <= InitialExpandArticles ? Style.Display_block : Style.Display_none));
	// Lists international collaborations: articles that pass the same filters, have a Scopus
	// record that is not retracted, and whose collaboration value is one of the two listed codes.
	if(makeRList) {
	    Container table1 = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	    table1.add(createTableTitle("Intl Collab"));
	    Container html_row11, html_row21;
	    html_row11 = createTableRow();
	    html_row21 = createTableRow();
	    Container uss_row1= createTableRow();
	    for(WorksColumn wc: Article_EDBColumns) {
		Attr vw = null;
		switch(wc.getName()) {
		case "Journal": vw = Attr.v_width("10%"); break;
		case "Paper": vw = Attr.v_width("30%"); break;
		}
		html_row11.add(createCell(2, 1, wc.getName(), CellType.Header, vw));
		uss_row1.add(createCell(wc.getFullName()));
	    }
	    createHeaderColumns("Scopus", html_row11, html_row21, uss_row1, Article_ScopusColumns);
	    createHeaderColumns("Scopus", html_row11, html_row21, uss_row1, Article_ScopusIntlCollabColumns);
	    table1.add(page.limitFMT(WorksPage.F_HTML, new Container(html_row11, html_row21)));
	    table1.add(page.limitFMT(WorksPage.F_USS, uss_row1));
	    /* ジャーナル毎 */
	    int count1 = 0;
	    for(JournalInfo ji: journalList) {
		JournalArticles ja = journal2articles.get(ji);
		if(ja == null) {
		    continue;
		}
		for(Set<EdbEID> s_eids: ja.s_articles) {
		    for(EdbEID eid: s_eids) {
			EdbArticle article = edb.getArticle(eid);
			if(article == null) {
			    continue;
			}
			int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
			if(s_tc < 0) {
			    continue;
			}
			JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
			if(scopus_subject != null && (jm_scopus == null || !jm_scopus.getSubjects().contains(scopus_subject.getId()))) {	/* DUPLICATED SUBJECT RESULT FILTERING */
			    continue;
			}
			if(scopus_subject_area != null && (jm_scopus == null || !jm_scopus.getSubjectAreas().contains(scopus_subject_area.getId()))) { /* DUPLICATED AREA RESULT FILTERING */
			    continue;
			}
			// Retracted articles are left out here, though the journal table above still lists
			// them.
			Scopus.Article sarticle = EdbReport.tcr_scopus.resolve(article);
			if(sarticle != null && !sarticle.hasBeenRetracted()){
			    // count1 counts articles, not rows. One article can produce a row for each foreign
			    // affiliation.
			    switch(sarticle.getCollaboration().get()) {
			    case 309493:
			    case 309552:
				table1.add(createArticleForIntlCollab(page, ji, article, sarticle));
				count1++;
				break;
			    }
			}
		    }
		}
	    }
	    // The extra Scopus-only articles go through the same filters and the same collaboration
	    // test.
	    for(EdbArticle article: scopusAnalyzer.l_scopus_additionals) {
		int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
		if(s_tc < 0) {
		    continue;
		}
		JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
		if(scopus_subject != null && (jm_scopus == null || !jm_scopus.getSubjects().contains(scopus_subject.getId()))) {	/* DUPLICATED SUBJECT RESULT FILTERING */
		    continue;
		}
		if(scopus_subject_area != null && (jm_scopus == null || !jm_scopus.getSubjectAreas().contains(scopus_subject_area.getId()))) { /* DUPLICATED AREA RESULT FILTERING */
		    continue;
		}
		Scopus.Article sarticle = EdbReport.tcr_scopus.resolve(article);
		if(sarticle != null && !sarticle.hasBeenRetracted()){
		    switch(sarticle.getCollaboration().get()) {
		    case 309493:
		    case 309552:
			table1.add(createArticleForIntlCollab(page, null, article, sarticle));
			count1++;
			break;
		    }
		}
	    }
	    String divId1 = "intl-collab";
	    page.print(WorksPage.F_HTML,
		       createHeading(2, Attr.v_id(divId1))
		       .add(new Text("国際共著論文"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-journals", Attr.v_target("description")), new Text(")")),
			    createExpander("block-" + divId1, "block", (count1 <= InitialExpandArticles))));
	    page.print(
		new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		new Container(WorksColumn.createDescriptionTable("説明(Intl Collab)", Article_EDBColumns, Article_ScopusColumns, Article_ScopusIntlCollabColumns), table1)
		.enclosedBy(CT.Division, Attr.v_id("block-" + divId1), Attr.Class_contents, count1 <= InitialExpandArticles ? Style.Display_block : Style.Display_none));
	}
	// Researcher-paper table: each affiliated person's detail comes from their own PWorks, built
	// with this page.
	if(makeRList) {
	    String divId1 = "researcher-paper";
	page.print(WorksPage.F_HTML,
		   createHeading(2, Attr.v_id(divId1))
		   .add(new Text("研究者-論文リスト"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-journals", Attr.v_target("description")), new Text(")")),
			createExpander("block-" + divId1, "block", false)));

	    Container table1 = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"), TextSize.p90);
	    table1.add(createTableTitle("Researcher-Paper"));
	    Container html_row11, html_row21;
	    html_row11 = createTableRow();
	    html_row21 = createTableRow();
	    Container uss_row1= createTableRow();
	    html_row11.add(createCell(2, 1, "氏名", CellType.Header, Attr.v_width("10%")));
	    uss_row1.add(createCell("Researcher.EID"));
	    uss_row1.add(createCell("氏名"));
	    html_row11.add(createCell(1, 7, "Scopus", CellType.Header, Attr.v_width("10%")));
	    html_row21.add(createCell("論文数", CellType.Header));
	    html_row21.add(createCell("ΣSNIP", CellType.Header));
	    html_row21.add(createCell("国際共著", CellType.Header));
	    html_row21.add(createCell("被引用数", CellType.Header));
	    html_row21.add(createCell("ΣFWCI", CellType.Header));
	    html_row21.add(createCell("AuthorID", CellType.Header));
	    html_row21.add(createCell("Lacks", CellType.Header));
	    for(String it: new String[] {
		    "Scopus論文数",
		    "ScopusΣSNIP",
		    "Scopus国際共著",
		    "Scopus被引用数",
		    "ScopusΣFWCI",
		    "ScopusAuthorID",
		    "ScopusLacks"
		}) {
		uss_row1.add(createCell(p_works.tbl.name + "." + it));
	    }

	    for(WorksColumn wc: Article_EDBColumns) {
		Attr vw = null;
		switch(wc.getName()) {
		case "Journal": vw = Attr.v_width("5%"); break;
		case "Paper": vw = Attr.v_width("15%"); break;
		}
		html_row11.add(createCell(2, 1, wc.getName(), CellType.Header, vw));
		uss_row1.add(createCell(wc.getFullName()));
	    }
	    createHeaderColumns("Scopus", html_row11, html_row21, uss_row1, Article_ScopusColumns);
	    createHeaderColumns("TUIR", html_row11, html_row21, uss_row1, Article_TUIRColumns);
	    table1.add(page.limitFMT(WorksPage.F_HTML, new Container(html_row11, html_row21)));
	    table1.add(page.limitFMT(WorksPage.F_USS, uss_row1));
	    // Only persons who have an entry in the organization's affiliation-period map are listed,
	    // in the global person order.
	    if(this instanceof OWorks) {
		OWorks oworks = (OWorks)this;
		for(EdbEID peid: Works.tbl_person.l_all) {
		    if(!oworks.m_personAffiliatePeriod.containsKey(peid)) {
			continue;
		    }
		    PWorks person = PWorks.getPWorks(peid);
		    if(person == null) {
			continue;
		    }
		    table1.add(person.createDetailForPaperListing(page, this));
		}
	    }
	    page.print(
		new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		new Container(WorksColumn.createDescriptionTable("説明(Researcher-Paper)", Article_ResearcherArticleColumns, Article_EDBColumns, Article_ScopusColumns, Article_TUIRColumns), table1)
		.enclosedBy(CT.Division, Attr.v_id("block-" + divId1), Attr.Class_contents, Style.Display_none));
	}
	// Researcher-subject-area table, whose multi-row header is built from
	// researcher_field_columns.
	if(makeRList) {
	    String divId1 = "researcher-subject-area";
	    page.print(WorksPage.F_HTML,
		       createHeading(2, Attr.v_id(divId1))
		       .add(new Text("研究者-分野リスト"), Text.Space, createBlock(TextSize.p80).add(new Text("("), new Text("説明").linkTo("../../html/description.html#classified-by-journals", Attr.v_target("description")), new Text(")")),
			    createExpander("block-" + divId1, "block", false)));

	    Container table1 = createTable(new Attr("border", "1"), Attr.Width_p100, new Attr("cellspacing", "0"));
	    table1.add(createTableTitle("Researcher-SubjectArea"));
	    // layers becomes the deepest column depth, which is 3 for the current columns.
	    int layers = 0;
	    for(TableColumn c: researcher_field_columns) {
		int l = c.getLayers();
		if(layers < l) {
		    layers = l;
		}
	    }
	    // For each header layer, a run of neighbouring columns that share their first l+1 layers
	    // becomes one cell spanning them. At layer 0, "Scopus" spans all seven following columns;
	    // at layer 1, "Subject" spans 3 and "SubjectArea" spans 3.
	    for(int l = 0; l < layers; l++) {
		Container row = createTableRow();
		for(int i = 0; i < researcher_field_columns.length; i++) {
		    // A column shallower than this layer was already covered by a row-spanning cell above
		    // and gets nothing here.
		    if(researcher_field_columns[i].getLayers() > l) {
			int cols = 1;
			for(int j = i + 1; j < researcher_field_columns.length; j++) {
			    if(researcher_field_columns[i].eqNum(researcher_field_columns[j]) >= (l + 1)) {
				cols++;
			    }
			    else {
				break;
			    }
			}
			// A column ending at this layer spans the remaining rows. "氏名" at layer 0 spans 3 rows
			// and "AuthorID" at layer 1 spans 2. Columns that continue deeper span 1.
			int rows = researcher_field_columns[i].getLayers() == l + 1 ? layers - l : 1;
			row.add(createCell(rows, cols, researcher_field_columns[i].getName(l), CellType.Header));
			// Skips the columns merged into this cell.
			i += (cols - 1);
		    }
		}
		table1.add(page.limitFMT(WorksPage.F_HTML, row));
	    }
	    Container row = createTableRow();
	    row.add(createCell("Researcher.EID"));
	    for(TableColumn c: researcher_field_columns) {
		row.add(createCell(c.getName(".")));
	    }
	    table1.add(page.limitFMT(WorksPage.F_USS, row));
	    if(this instanceof OWorks) {
		OWorks oworks = (OWorks)this;
		for(EdbEID peid: Works.tbl_person.l_all) {
		    if(!oworks.m_personAffiliatePeriod.containsKey(peid)) {
			continue;
		    }
		    PWorks person = PWorks.getPWorks(peid);
		    if(person == null) {
			continue;
		    }
		    table1.add(
			page.limitFMT(
			    new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
			    person.createDetailForAreaListing(page, this)));
		}
	    }
	    page.print(
		new WorksPage.FMT(WorksPage.F_HTML, WorksPage.F_USS),
		new Container(WorksColumn.createDescriptionTable("説明(Researcher-SubjectArea)", Article_ResearcherSubjectAreaColumns), table1)
		.enclosedBy(CT.Division, Attr.v_id("block-" + divId1), Attr.Class_contents, Style.Display_none));
	}
	// Closes the page that the caller opened before starting this worker.
	EdbReport.closePage(page);
    }

    /**
     * Layered column names for the researcher-subject-area table. Neighbouring columns with shared
     * leading layers are merged in the HTML header, and the USS header joins the layers with ".".
     */
    static TableColumn[] researcher_field_columns = new TableColumn[] {
	new TableColumn("氏名"),
	new TableColumn("Scopus", "AuthorID"),
	new TableColumn("Scopus", "Subject", "Abbreviation"),
	new TableColumn("Scopus", "Subject", "Code"),
	new TableColumn("Scopus", "Subject", "Name"),
	new TableColumn("Scopus", "SubjectArea", "Code"),
	new TableColumn("Scopus", "SubjectArea", "Name"),
	new TableColumn("Scopus", "SubjectArea", "Frequency"),
    };

    /**
     * Adds one group cell spanning all columns to the first HTML row, each short name to the
     * second row, and each full name to the USS row.
     */
    static void createHeaderColumns(String gname, Container hrow1, Container hrow2, Container urow, WorksColumn[] columns) {
	hrow1.add(createCell(1, columns.length, gname, CellType.Header));
	for(WorksColumn wc: columns) {
	    hrow2.add(createCell(wc.getName(), CellType.Header));
	    urow.add(createCell(wc.getFullName()));
	}
    }

    private static WorksColumn Article_ScopusColumnUpper = new WorksColumn(null, "Scopus", "", "Scopus");
    /**
     * The subject and area description columns come first in the subject/area table's description.
     */
    private static WorksColumn[] Article_SubjectAreaColumns = new WorksColumn[] {
	new WorksColumn(null, "Subject", "分野", "Scopus")
	.addDetail("ジャーナルが属する分野（ASJC）．",
		   "ジャーナルは複数の分野に属することもある．",
		   "（ASJC … All Science Journal Classification）"),
	new WorksColumn(null, "Area", "Area", "Scopus")
	.addDetail("ジャーナルが属するArea（ASJC）．",
		   "ジャーナルは複数のAreaに属することもある．",
		   "（ASJC … All Science Journal Classification）"),
    };

    private static WorksColumn[] Article_ResearcherArticleColumns = new WorksColumn[] {
	new WorksColumn(null, "氏名", "研究者の名前", "EDB"),
	new WorksColumn(Article_ScopusColumnUpper, "論文数", "Scopusに収録されている論文数", null),
	new WorksColumn(Article_ScopusColumnUpper, "ΣSNIP", "論文の掲載雑誌のインパクト（SNIP）の積算値", null),
	new WorksColumn(Article_ScopusColumnUpper, "国際共著", "Scopus収録論文のうち国際共著論文数", null),
	new WorksColumn(Article_ScopusColumnUpper, "被引用数", "Scopus収録論文の被引用数の積算値", null),
	new WorksColumn(Article_ScopusColumnUpper, "ΣFWCI", "Scopus収録論文のインパクト（FWCI）の積算値", null),
	new WorksColumn(Article_ScopusColumnUpper, "AuthorID", "Scopusの著者ID", null)
	.addDetail("研究者の著者ID（複数の場合あり）"),
	new WorksColumn(Article_ScopusColumnUpper, "Lacks", "EDBに登録があって，AuthorIDから引けなかった論文の数", null),
    };

    private static WorksColumn Article_ScopusColumnSubject = new WorksColumn(Article_ScopusColumnUpper, "Subject", "", null);
    private static WorksColumn Article_ScopusColumnArea = new WorksColumn(Article_ScopusColumnUpper, "SubjectArea", "", null);
    private static WorksColumn[] Article_ResearcherSubjectAreaColumns = new WorksColumn[] {
	new WorksColumn(null, "氏名", "研究者の名前", "EDB"),
	new WorksColumn(Article_ScopusColumnUpper, "AuthorID", "Scopusの著者ID", null)
	.addDetail("研究者の著者ID（複数の場合あり）"),
	new WorksColumn(Article_ScopusColumnSubject, "Abbreviation", "Subjectの省略名", null),
	new WorksColumn(Article_ScopusColumnSubject, "Code", "SubjectのASJCコード", null),
	new WorksColumn(Article_ScopusColumnSubject, "Name", "Subjectの名称", null),
	new WorksColumn(Article_ScopusColumnArea, "Code", "SubjectAreaのASJCコード", null),
	new WorksColumn(Article_ScopusColumnArea, "Name", "SubjectAreaの名称", null),
	new WorksColumn(Article_ScopusColumnArea, "Frequency", "SubjectAreaに属する研究者の論文数", null),
    };

    /**
     * Column order here must match the cells emitted by createArticleAboutEDB: journal, rank,
     * percentile, EID, paper, authors, date, years and DOI.
     */
    private static WorksColumn[] Article_EDBColumns = new WorksColumn[] {
	new WorksColumn(null, "Journal", "ジャーナルの名称", "EDB"),
	new WorksColumn(null, "Rank", "ジャーナルのランク（分野のASJCコード）", "EDB")
	.addDetail("ジャーナルをASJC分野内でインパクト順に並べたときの順位．",
		   "（Subject分類では分野のASJCコードは省略）",
		   "（ASJC … All Science Journal Classification）"),
	new WorksColumn(null, "%ile", "ジャーナルのパーセンタイル（分野のASJCコード）", "EDB")
	.addDetail("ジャーナルをASJC分野内でインパクト順に並べたときのパーセンタイル値",
		   "パーセンタイル値（0〜100）は値が大きい程上位．",
		   "（Subject分類では分野のASJCコードは省略）",
		   "（ASJC … All Science Journal Classification）"),
	new WorksColumn(null, "EID", "EDBの論文情報識別子", "EDB"),
	new WorksColumn(null, "Paper", "論文情報", "EDB"),
	new WorksColumn(null, "Author", "著者情報（本学所属） ", "EDB")
	.addDetail("本学所属の研究者（所属）をリストアップ",
		   "ただし，EDBから抽出された論文については，EDBの著者情報をリストアップ．\nScopusの名寄せ等から得られた論文については，著者のAUIDからEDBの個人情報を検索しリストアップ．"),
	new WorksColumn(null, "Date", "論文の発表年月日", "EDB"),
	new WorksColumn(null, "Years", "発表から現在までの経過年", "EDB"),
	new WorksColumn(null, "DOI", "論文のDOI", "EDB")
	.addDetail("EDBにDOIが登録されていない場合にはScopus情報等を利用して掲載")
    };

    /**
     * Emits the EDB-side cells of one article row, in Article_EDBColumns order. area selects one
     * area's rank and percentile rather than all of them.
     */
    Content createArticleAboutEDB(WorksPage page, JournalInfo ji, EdbArticle article, SubjectArea area) {
	Container container = new Container();
	// Without journal info, the magazine captions are appended in turn until the text is
	// non-empty, so the first non-empty caption becomes the journal name.
	if(ji == null) {
	    StringBuilder sb = new StringBuilder();
	    for(EdbDatum datum: article.iterable("@.magazine")) {
		EdbCaption cap = datum.getCaption(8);
		sb.append(cap.getMain());
		if(textIsValid(sb)) {
		    break;
		}
	    }
	    container.add(createCell(sb, TextSize.p90));
	}
	else {
	    container.add(createCell(ji != null ? ji.getTitle() : ""));
	}

	// With an area, this branch expects a metrics record; the subject/area table skips articles
	// without one. An area missing from the rank or percentile map leaves an empty cell.
	if(area != null) {
	    /* Search Subject and SubjectArea */
	    String areaCode = area.getCode("");
	    JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
	    if(jm_scopus.m_rank.containsKey(areaCode)) {
		container.add(createCell(new IntegerText(jm_scopus.m_rank.get(areaCode)), TextAlign.Right, TextSize.p90));
	    }
	    else {
		container.add(createCell());
	    }
	    if(jm_scopus.m_percentile.containsKey(areaCode)) {
		// Percentiles are truncated to whole numbers: 87.6 is shown as 87.
		container.add(createCell(new IntegerText((int)(double)jm_scopus.m_percentile.get(areaCode)), TextAlign.Right, TextSize.p90));
	    }
	    else {
		container.add(createCell());
	    }
	}
	else {
	    JournalMetricResolver.ScopusMetrics jm_scopus = EdbReport.journalMetricResolver.resolveScopus(article);
	    StringBuilder sb = new StringBuilder();
	    if(jm_scopus != null) {
		// Without an area, every rank is listed on its own line as "rank(area code)", in the map's
		// iteration order.
		for(Map.Entry<String, Integer> entry: jm_scopus.m_rank.entrySet()) {
		    if(textIsValid(sb)) {
			sb.append("\n");
		    }
		    sb.append(entry.getValue() + "(" + entry.getKey() + ")");
		}
	    }
	    container.add(createCell(sb, TextAlign.Right));

	    sb = new StringBuilder();
	    if(jm_scopus != null) {
		for(Map.Entry<String, Double> entry: jm_scopus.m_percentile.entrySet()) {
		    if(textIsValid(sb)) {
			sb.append("\n");
		    }
		    sb.append(((int)(double)entry.getValue()) + "(" + entry.getKey() + ")");
		}
	    }
	    container.add(createCell(sb, TextAlign.Right));
	}
	// An invalid EID gets a blank cell so that the row keeps its column count.
	container.add(
	    article.eidIsValid() ?
	    createCell(new Text("" + article.eid()).linkTo(EDB.createWebBrowserURL(article).toString(), Attr.Target_blank), TextSize.p80)
	    : BlankCell
	);
	container.add(createCell(page.createContent(article), TextSize.p80));
	container.add(createCell(getAuthors(article), TextSize.p80));
	EdbDate date = article.getDate();
	container.add(createCell(date.toString(), TextAlign.Center));
	// Elapsed years since the date, shown with one decimal.
	double years = EdbReport.calcYears(date);
	container.add(createCell(new RealText(1, years), TextAlign.Right));
	String doi = "";
	String bgc = null;
	// The Scopus DOI is preferred and marked with the green background. The EDB DOI is used, with
	// no background, only when Scopus has none.
	EdbArticle sarticle = EdbReport.tcr_scopus.resolve(article);
	if(sarticle != null) {
	    doi = sarticle.getDOI();
	}
	if(textIsValid(doi)) {
	    bgc = "#c0ffe0";		/* Scopus */
	}
	else {
	    doi = article.getDOI();
	}
	container.add(textIsValid(doi) ?
		      createCell(new Text(doi).linkTo(ID.idHandler.createId(doi).createURL(), Attr.Target_blank), TextSize.p70).bgc(bgc) :
		      BlankCell);
	return container;
    }

    /**
     * The names here select the switch cases in createArticleAboutScopus. Adding a column needs a
     * matching case, or the default branch logs it and leaves an empty cell.
     */
    protected static WorksColumn[] Article_ScopusColumns = new WorksColumn[] {
	new WorksColumn(Article_ScopusColumnUpper, "Kind", "論文種別", null)
	.addDetail("Scopusの論文属性から疑似的にEDBの論文種別を生成した結果",
		   "（Scopusでの定義とEDBの定義は完全に一致していないので利用には注意が必要）"),
	new WorksColumn(Article_ScopusColumnUpper, "@year", "ジャーナル指標の抽出年", null)
	.addDetail("ジャーナルの指標値（SJR, SNIP）等の抽出年．",
		   "原則として論文発表年の指標値を抽出するが，ジャーナルの改変等があると当該年の指標値がないこともあるため，近い年を探索して抽出することもある．"),
	new WorksColumn(Article_ScopusColumnUpper, "SJR", "ジャーナルのインパクト（SJR）", null)
	.addDetail("ジャーナルのSCImago Journal Rank値．",
		   "被引用回数だけでなく，被引用の質に着目したジャーナルの指標（ランクの高いジャーナルからの引用が多い場合，ランクが高くなる）"),
	new WorksColumn(Article_ScopusColumnUpper, "SNIP", "ジャーナルのインパクト（SNIP）", null)
	.addDetail("ジャーナルのSource Normalized Impact per Paper．",
		   "掲載論文の一件あたりの被引用回数（インパクトファクタに類似のもの）を分野間で補正したジャーナルの指標．"),
	new WorksColumn(Article_ScopusColumnUpper, "TC", "論文の被引用回数", null)
	.addDetail("被引用回数は現在までのものを全て含む"),
	new WorksColumn(Article_ScopusColumnUpper, "FWCI", "論文のインパクト（FWCI）", null)
	.addDetail("Field Weighted Citation Impact．",
		   "論文の被引用回数を同一分野，同一種別で正規化した論文のインパクト．"),
	new WorksColumn(Article_ScopusColumnUpper, "C.B.", "Citation Benchmark", null)
	.addDetail("論文を同一分野，同一種別でFWCI順に並べたときのパーセンタイル値．",
		   "パーセンタイル値（0〜100）は値が大きい程上位．",
		   "この値を100から差し引いたものがTop%値を表す．"),
	new WorksColumn(Article_ScopusColumnUpper, "Id", "論文ID(eid)", null)
	.addDetail("Scopus上の論文情報の識別子（eid）"),
	new WorksColumn(Article_ScopusColumnUpper, "Correspondence", "責任著者", null)
	.addDetail("Scopus.Abstractに登録されているCorresponding Authorの情報．Scopus.Abstractにおいて本学所属には☆．"),
	new WorksColumn(Article_ScopusColumnUpper, "Ret", "取得状況", null)
	.addDetail("EDBに登録されているScopusのAuthorIdをもとにScopusから取得できない論文について×をマーク．", "ScopusのAuthorId探索に利用．"),
	new WorksColumn(Article_ScopusColumnUpper, "所属", "本学所属", null)
	.addDetail("Scopusから取得した論文情報の著者の所属に本学が含まれている場合，○をマーク")
    };

    /**
     * Intl-collab columns, filled in the same order by createArticleForIntlCollab, or replaced by
     * the placeholder when there are too many affiliations.
     */
    protected static WorksColumn[] Article_ScopusIntlCollabColumns = new WorksColumn[] {
	new WorksColumn(Article_ScopusColumnUpper, "ForeignAFID", "国外組織ID", null)
	.addDetail("国外組織のAFID"),
	new WorksColumn(Article_ScopusColumnUpper, "ForeignAFName", "国外組織名", null)
	.addDetail("国外組織の名称"),
	new WorksColumn(Article_ScopusColumnUpper, "ForeignCountry", "国名", null)
	.addDetail("国外組織の所属国名"),
	new WorksColumn(Article_ScopusColumnUpper, "ForeignAUID", "国外著者ID", null)
	.addDetail("ForeignAFIDに所属する著者のAUID", "複数の組織に所属し，その中の一つが本学の場合には除外"),
	new WorksColumn(Article_ScopusColumnUpper, "ForeignAUName", "国外著者名", null)
	.addDetail("ForeignAFIDに所属する著者の名前", "複数の組織に所属し，その中の一つが本学の場合には除外")
    };

    /**
     * Above this number of foreign affiliation IDs, an article gets one placeholder row instead of
     * one row per affiliation.
     */
    static final int TOO_MANY_AFFILIATIONs = 30;

    /**
     * Emits one cell per requested column, each a copy of template_cell. The journal metrics,
     * Scopus record, Scopus ID and article metrics are resolved once per article, before the loop.
     */
    Content createArticleAboutScopus(EdbArticle article, WorksColumn[] columns, Container template_cell) {
	Container container = new Container();
	JournalMetricResolver.ScopusMetrics jm = EdbReport.journalMetricResolver.resolveScopus(article);
	Scopus.Article sarticle = EdbReport.tcr_scopus.resolve(article);
	ArticleMetricResolver.Metrics metrics = null;
	// The article-level metrics (FWCI, C.B.) are looked up only when a Scopus ID exists.
	String scopusid = EdbReport.tcr_scopus.resolveId(article);
	if(textIsValid(scopusid)) {
	    metrics = EdbReport.articleMetricResolver_scopus.resolve(scopusid);
	}
	for(WorksColumn wc: columns) {
	    Container cell = template_cell.duplicate();
	    switch(wc.getName()) {
	    case "Kind":
		{
		EdbEID kind = EdbEID.NULL;
		if(sarticle != null) {
		    kind = sarticle.getKind();
		}
		if(kind.isValid()) {
		    cell.addText(edb.getCaption(kind, 1).toString());
		}
		cell.add(TextSize.p80);
		}
		break;
	    case "@year":
		// Negative metric values mean "not available", so every numeric column checks for a value
		// of at least zero before filling its cell.
		if(jm != null && jm.year >= 0) {
		    cell.addText("@" + jm.year).add(TextAlign.Center, Attribute.NoWrap);
		}
		break;
	    case "SJR":
		if(jm != null && jm.m_sjr >= 0.0) {
		    cell.add(new RealText(3, jm.m_sjr)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		break;
	    case "CiteScore":
		if(jm != null && jm.m_citescore >= 0.0) {
		    cell.add(new RealText(3, jm.m_citescore)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		break;
	    case "SNIP":
		if(jm != null && jm.m_snip >= 0.0) {
		    cell.add(new RealText(3, jm.m_snip)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		break;
	    case "TC":
		{
		int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
		if(s_tc >= 0) {
		    cell.add(new IntegerText(s_tc)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		}
		break;
	    // Adjusted citation count, computed as TC × SNIP ÷ CiteScore when both are positive. 10
	    // citations with SNIP 1.5 and CiteScore 3.0 gives 5.000.
	    case "補正TC":
		{
		int s_tc = EdbReport.tcr_scopus.resolveCitation(article);
		if(s_tc >= 0) {
		    if(jm != null && jm.m_citescore > 0.0 && jm.m_snip > 0.0) {
			cell.add(new RealText(3, s_tc * jm.m_snip/jm.m_citescore)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		    }
		}
		}
		break;
	    case "FWCI":
		if(metrics != null && metrics.v_fwci >= 0.0) {
		    cell.add(new RealText(2, metrics.v_fwci)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		break;
	    case "C.B.":
		if(metrics != null && metrics.v_cb >= 0.0) {
		    // The benchmark percentile is truncated to an int.
		    cell.add(new IntegerText((int)metrics.v_cb)).add(TextAlign.Right, TextWeight.Bold, Attribute.NoWrap);
		}
		break;
	    case "Id":
		if(textIsValid(scopusid)) {
		    cell.add(new Text(scopusid).linkTo(extdb_scopus.getIdHandler().createId(scopusid).createURL(), Attr.Target_blank))
			.add(TextAlign.Center, TextWeight.Bold, Attribute.NoWrap, TextSize.p70);
		}
		break;
	    case "Correspondence":
		if(textIsValid(scopusid)) {
		    cell.add(new Text(getCorrespondingAuthors(scopusid)));
		}
		break;
	    case "Ret":
		if(textIsValid(scopusid)) {
		    // Marks "×" with a yellow background when the Scopus ID is among the analyzer's lacks.
		    // The link is added even when the text is empty.
		    boolean lack = scopusAnalyzer.s_scopus_lacks.contains(eid.idHandler.createId(scopusid));
		    cell.add(new Text(lack ? "×" : "").linkTo(extdb_scopus.getIdHandler().createId(scopusid).createURL(), Attr.Target_blank)).add(TextAlign.Center, TextWeight.Bold, Attribute.NoWrap);
		    if(lack){
			cell.bgc("#ffff00");
		    }
		}
		break;
	    case "所属":
		{
		if(sarticle != null && sarticle.affiliatedToMyOrganization()) {
		    cell.add(new Text("○"));
		}
		cell.add(TextAlign.Center);
		}
		break;
	    // An unrecognised column name is logged, and its cell is still added empty so the row
	    // keeps its width.
	    default:
		System.err.println("createArticleAboutScopus: Unknown column" + wc.getName());
		break;
	    }
	    container.add(cell);
	}
	return container;
    }

    /**
     * Returns one row per foreign affiliation that has at least one author not belonging to our
     * organization. Each row repeats the article's EDB and Scopus cells, followed by the
     * affiliation ID, name, country and the foreign authors' IDs and names, one per line.
     */
    Container createArticleForIntlCollab(WorksPage page, JournalInfo ji, EdbArticle article, Scopus.Article sarticle) {
	Container container = new Container();
	Set<Logistics.Id> s_afids = sarticle.getForeignAffiliationIds();
	// The same container2 instance is added to every row of this article, not a fresh copy per
	// row.
	Container container2 = new Container();
	container2.add(createArticleAboutEDB(page, ji, article, null));
	container2.add(createArticleAboutScopus(article, Article_ScopusColumns, createCell().bgc("#c0ffe0")));
	if(s_afids.size() <= TOO_MANY_AFFILIATIONs) {
	    for(Logistics.Id afid: s_afids) {
		Scopus.AffInfo affInfo = sarticle.getAffInfo(afid);
		StringBuilder authorIds = new StringBuilder(), authorNames = new StringBuilder();
		int foreigners = 0;
		for(Scopus.AuInfo auInfo: sarticle.getAuInfosBelongToAffiliation(afid)) {
		    // Authors who also belong to our organization are excluded from the foreign lists.
		    if(auInfo.belongToMyOrganization()) {
			continue;
		    }
		    if(textIsValid(authorIds)) {
			authorIds.append("\n");
		    }
		    authorIds.append(auInfo.auId);
		    if(textIsValid(authorNames)) {
			authorNames.append("\n");
		    }
		    authorNames.append(auInfo.name);
		    foreigners++;
		}
		// An affiliation whose authors are all ours yields no row. An article with no qualifying
		// affiliation therefore adds nothing, though the caller still counts it.
		if(foreigners <= 0) {
		    continue;
		}
		Container row = createTableRow();
		row.add(container2);
		row.add(createCell(affInfo.afId).bgc("#c0ffe0"));
		row.add(createCell(affInfo.name).bgc("#c0ffe0"));
		row.add(createCell(affInfo.country).bgc("#c0ffe0"));
		row.add(createCell(authorIds).bgc("#c0ffe0"));
		row.add(createCell(authorNames).bgc("#c0ffe0"));
		container.add(row);
	    }
	}
	else {
	    // The placeholder cell text shows the affiliation count, for example "(too many
	    // affiliations (31))", once for each intl-collab column.
	    Container row = createTableRow();
	    row.add(container2);
	    for(WorksColumn wc: Article_ScopusIntlCollabColumns) {
		row.add(createCell("(too many affiliations (" + s_afids.size() + "))").bgc("#c0ffe0"));
	    }
	    container.add(row);
	}
	return container;
    }

    private static WorksColumn Article_TUIRColumnSuper = new WorksColumn(null, "TUIR", "", "徳島大学機関リポジトリ");
    /**
     * Columns of the repository group. Each name needs a case in createArticleAboutTUIR.
     */
    protected static WorksColumn[] Article_TUIRColumns = new WorksColumn[] {
	new WorksColumn(Article_TUIRColumnSuper, "Id", "徳島大学機関リポジトリの論文情報の識別子", null),
};

    /**
     * Emits one cell per repository column, each a copy of template_cell.
     */
    Content createArticleAboutTUIR(EdbArticle article, WorksColumn[] columns, Container template_cell) {
	Container container = new Container();
	EdbReport.journalMetricResolver.resolveScopus(article);
	for(WorksColumn wc: columns) {
	    Container cell = template_cell.duplicate();
	    switch(wc.getName()) {
	    // The repository ID is looked up from the article's logistics ID. The cell stays empty
	    // when the EID is invalid or when there is no repository record or local ID.
	    case "Id":
		if(article.eidIsValid()) {
		    Logistics.Id repo_id = TUIR.retrieveArticleID(article.createLogisticsId());
		    if(repo_id != null) {
			String repositoryid = ArticleID.idHandler.getLocalId(repo_id, 1);
			if(repositoryid != null) {
			    cell.add(new Text(repositoryid).linkTo(ArticleID.getArticleURL(repo_id).get(), Attr.Target_blank, TextWeight.Bold, TextSize.p70));
			}
		    }
		}
		break;
	    default:
		System.err.println("createArticleAboutTUIR: Unknown column" + wc.getName());
		break;
	    }
	    container.add(cell);
	}
	return container;
    }

    /**
     * Draws one histogram: article counts per kind and year on the left axis, and optionally the
     * values of the rights keys on a right axis, written to the file fn.
     */
    private void makeWorksGraphOne(String title, String fn, Works works, Analyzer analyzer, String ltitle, String rtitle, Analyzer.VK[] rights) {
	int targetYears = manager.getYears();

	// Graph positions 0 to targetYears-1 are mapped to calendar years by the manager.
	int[] years = new int[targetYears];
	for(int y = 0; y < targetYears; y++) {
	    years[y] = manager.y2year(y);
	}
	String[] yk = new String[works.kinds.length];
	for(int k = 0; k < works.kinds.length; k++) {
	    yk[k] = works.kinds[k].name;
	}
	WorksGraph gp = new WorksGraph(manager.getGrapher(), title, "YEAR", years, ltitle, yk);
	gp.legend_margin = 3.5;
	for(int k = 0; k < works.kinds.length; k++) {
	    for(int y = 0; y < targetYears; y++) {
		gp.data[k].values[y] = analyzer.getNumberOfArticles(k, y);
		gp.data[k].str[y] = "" + gp.data[k].values[y];
		// The check flag is the same for every cell: whether the manager's date range overlaps
		// this object's period.
		gp.data[k].chk[y] = EdbDate.isOverlap(manager.getDateFrom(), manager.getDateTo(), getPeriod().getDateFrom(), getPeriod().getDateTo());
	    }
	}
	// An empty rights array, as the EDB graph passes, gives a graph with no right axis.
	if(rights.length > 0) {
	    String yk2[] = new String[rights.length];
	    for(int i = 0; i < rights.length; i++) {
		yk2[i] = analyzer.getName(rights[i]);
	    }
	    gp.rightside = new WorksGraph(manager.getGrapher(), title, "YEAR", years, rtitle, yk2);
	    for(int y = 0; y < targetYears; y++) {
		for(int i = 0; i < rights.length; i++) {
		    gp.rightside.data[i].values[y] = analyzer.getValue(y, rights[i]);
		}
		for(int g = 0; g < gp.rightside.data.length; g++) {
		    gp.rightside.data[g].str[y] = "" + gp.rightside.data[g].values[y];
		    gp.rightside.data[g].chk[y] = EdbDate.isOverlap(manager.getDateFrom(), manager.getDateTo(), getPeriod().getDateFrom(), getPeriod().getDateTo());
		}
	    }
	}
	// Width is 96 pixels per year plus three extra slots, with a 1024 minimum. 10 years gives
	// 1248. 5 years would give 768, so 1024 is used.
	int xsize = 96 * (targetYears + 3);
	if(xsize < 1024) {
	    xsize = 1024;
	}
	gp.makeHistogramOnPNG(new File(fn), "" + xsize, "768");
    }

    /**
     * Draws the FWCI band counts as series on one axis. The keys are reversed, so the last key in
     * lefts becomes the first series.
     */
    private void makeWorksFWCIGraphOne(String title, String fn, Works works, Analyzer analyzer, String ltitle, Analyzer.VK[] lefts) {
	int targetYears = manager.getYears();
	int[] years = new int[targetYears];
	for(int y = 0; y < targetYears; y++) {
	    years[y] = manager.y2year(y);
	}
	// With lefts running from _00 to _XX, series 0 is _XX and the last series is _00.
	String[] yk = new String[lefts.length];
	for(int k = 0; k < lefts.length; k++) {
	    yk[k] = analyzer.getName(lefts[lefts.length - k - 1]);
	}
	WorksGraph gp = new WorksGraph(manager.getGrapher(), title, "YEAR", years, ltitle, yk);
	gp.legend_margin = 3.5;
	for(int k = 0; k < lefts.length; k++) {
	    for(int y = 0; y < targetYears; y++) {
		gp.data[k].values[y] = analyzer.getValue(y, lefts[lefts.length - k - 1]);
		gp.data[k].str[y] = "" + gp.data[k].values[y];
		gp.data[k].chk[y] = EdbDate.isOverlap(manager.getDateFrom(), manager.getDateTo(), getPeriod().getDateFrom(), getPeriod().getDateTo());
	    }
	}
	int xsize = 96 * (targetYears + 3);
	if(xsize < 1024) {
	    xsize = 1024;
	}
	gp.makeHistogramOnPNG(new File(fn), "" + xsize, "768");
    }

    /**
     * Draws Top-% counts as separate bands. The analyzer's values are cumulative (Top5 includes
     * Top1), so each series is turned into the difference from the previous one.
     */
    private void makeWorksTopGraphOne(String title, String fn, Works works, Analyzer analyzer, String ltitle, Analyzer.VK[] lefts) {
	int targetYears = manager.getYears();
	int[] years = new int[targetYears];
	for(int y = 0; y < targetYears; y++) {
	    years[y] = manager.y2year(y);
	}
	String[] yk = new String[lefts.length];
	for(int k = 0; k < lefts.length; k++) {
	    yk[k] = analyzer.getName(lefts[k]);
	}
	WorksGraph gp = new WorksGraph(manager.getGrapher(), title, "YEAR", years, ltitle, yk);
	gp.legend_margin = 3.5;
	for(int k = 0; k < lefts.length; k++) {
	    for(int y = 0; y < targetYears; y++) {
		gp.data[k].values[y] = analyzer.getValue(y, lefts[k]);
		gp.data[k].str[y] = "" + gp.data[k].values[y];
		gp.data[k].chk[y] = EdbDate.isOverlap(manager.getDateFrom(), manager.getDateTo(), getPeriod().getDateFrom(), getPeriod().getDateTo());
	    }
	}
	// Runs from the last series down, so each subtraction uses the previous series before it is
	// itself reduced. Top1=2, Top5=5 and Top10=9 become 2, 3 and 4. Running upward would subtract
	// values that were already differenced.
	for(int k = lefts.length - 1; k > 0; k--) {
	    for(int y = 0; y < targetYears; y++) {
		gp.data[k].values[y] -= gp.data[k - 1].values[y];
		gp.data[k].str[y] = "" + gp.data[k].values[y];
		gp.data[k].chk[y] = EdbDate.isOverlap(manager.getDateFrom(), manager.getDateTo(), getPeriod().getDateFrom(), getPeriod().getDateTo());
	    }
	}
	int xsize = 96 * (targetYears + 3);
	if(xsize < 1024) {
	    xsize = 1024;
	}
	gp.makeHistogramOnPNG(new File(fn), "" + xsize, "768");
    }

    /**
     * Always draws exactly one graph, with no right-axis keys, at suffix "-1", and returns 1.
     */
    private int makeWorksGraphEDB(String cap, String fn, Works works, Analyzer analyzer) {
	int num = 0;
	makeWorksGraphOne("組織業績(EDB) (" + cap + ":" + works.tbl.name + ")"
			  , fn + "-" + (++num)
			  , works, analyzer, "EDB論文数 (N)[件]"
			  , "EDB総被引用数 (ΣTC) [件]"
			  , new Analyzer.VK[] {
	});
	return num;
    }

    /**
     * Linear membership test by identity, which is enough for enum constants.
     */
    private static boolean vk_check(Analyzer.VK[] vk_list, Analyzer.VK vk) {
	for(Analyzer.VK v: vk_list) {
	    if(v == vk) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Draws one graph for each group whose trigger key is in vk_list, numbering the files
     * contiguously from "-1". The full list yields 12 graphs. The short subject list (Number,
     * IntlNumber, ΣSNIP, ΣTC, ΣFWCI, Top10) yields 3, since TimesCited and Top10 alone trigger
     * none.
     */
    private int makeWorksGraphScopus(String cap, String fn, Works works, Analyzer.VK[] vk_list, Analyzer analyzer) {
	int num = 0;
	if(vk_check(vk_list, Analyzer.VK.IntlNumber)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-国際共著"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "国際共著"
			      , new Analyzer.VK[] {
				  Analyzer.VK.IntlNumber
	    });
	}
	// The uncompensated impact keys also trigger these graphs, and both keys are plotted together.
	if(vk_check(vk_list, Analyzer.VK.CompensatedJournalImpact_Sum) || vk_check(vk_list, Analyzer.VK.JournalImpact_Sum)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-ΣImpact"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "ΣImpact"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedJournalImpact_Sum
				  , Analyzer.VK.JournalImpact_Sum
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.CompensatedJournalImpact_Ave) || vk_check(vk_list, Analyzer.VK.JournalImpact_Ave)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-平均Impact"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "平均Impact"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedJournalImpact_Ave
				  , Analyzer.VK.JournalImpact_Ave
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.CompensatedJournalImpact_Max) || vk_check(vk_list, Analyzer.VK.JournalImpact_Max)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-最大Impact"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "最大Impact"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedJournalImpact_Max
				  , Analyzer.VK.JournalImpact_Max
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.JournalRank_Sum)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-ΣSJR"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "ΣSJR"
			      , new Analyzer.VK[] {
				  Analyzer.VK.JournalRank_Sum
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.JournalRank_Ave)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-平均(SJR)"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "平均(SJR)"
			      , new Analyzer.VK[] {
				  Analyzer.VK.JournalRank_Ave
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.JournalRank_Max)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-最大(SJR)"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "最大(SJR)"
			      , new Analyzer.VK[] {
				  Analyzer.VK.JournalRank_Max
	    });
	}

	if(vk_check(vk_list, Analyzer.VK.CompensatedArticleImpact_Sum)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-ΣFWCI"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "ΣFWCI"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedArticleImpact_Sum
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.CompensatedArticleImpact_Ave)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-平均FWCI"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "平均(FWCI)"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedArticleImpact_Ave
	    });
	}
	if(vk_check(vk_list, Analyzer.VK.CompensatedArticleImpact_Max)) {
	    makeWorksGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-最大FWCI"
			      , fn + "-" + (++num)
			      , works, analyzer, "Scopus論文数 (N)[件]"
			      , "最大(FWCI)"
			      , new Analyzer.VK[] {
				  Analyzer.VK.CompensatedArticleImpact_Max
	    });
	}
	// Only _00 triggers the FWCI band graph, which then plots the whole fixed set of bands.
	if(vk_check(vk_list, Analyzer.VK.CompensatedArticleImpact_00)) {
	    makeWorksFWCIGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-FWCI"
				  , fn + "-" + (++num)
				  , works, analyzer, "Scopus FWCI論文数 (N)[件]"
				  , new Analyzer.VK[] {
				      Analyzer.VK.CompensatedArticleImpact_00,
				      Analyzer.VK.CompensatedArticleImpact_02,
				      Analyzer.VK.CompensatedArticleImpact_04,
				      Analyzer.VK.CompensatedArticleImpact_06,
				      Analyzer.VK.CompensatedArticleImpact_08,
				      Analyzer.VK.CompensatedArticleImpact_10,
				      Analyzer.VK.CompensatedArticleImpact_12,
				      Analyzer.VK.CompensatedArticleImpact_14,
				      Analyzer.VK.CompensatedArticleImpact_16,
				      Analyzer.VK.CompensatedArticleImpact_18,
				      Analyzer.VK.CompensatedArticleImpact_20,
				      Analyzer.VK.CompensatedArticleImpact_30,
				      Analyzer.VK.CompensatedArticleImpact_50,
				      Analyzer.VK.CompensatedArticleImpact_100,
				      Analyzer.VK.CompensatedArticleImpact_XX
	    });
	}
	// Only Top1 triggers the Top-% graph. The subject list, which has Top10 but not Top1,
	// therefore gets none.
	if(vk_check(vk_list, Analyzer.VK.Number_Top1)) {
	    makeWorksTopGraphOne("組織業績(Scopus) (" + cap + ":" + works.tbl.name + ")-Top%"
				 , fn + "-" + (++num)
				 , works, analyzer, "Scopus Top% 論文数 (N)[件]"
				 , new Analyzer.VK[] {
				     Analyzer.VK.Number_Top1,
				     Analyzer.VK.Number_Top5,
				     Analyzer.VK.Number_Top10,
				     Analyzer.VK.Number_Top25,
				     Analyzer.VK.Number_Top50
	    });
	}
	// The count must reach the caller, which creates exactly that many thumbnails from the same
	// suffixes.
	return num;
    }
}
