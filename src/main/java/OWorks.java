/*
 * Builds one report object per organization and clipped period, and writes that organization's
 * research-output page from it. createOWorks caches instances in a static map, and each instance's
 * WorksStratum links it to child and buddy organizations. adjustBuddies runs over every cached
 * instance, and evaluate is called afterwards. evaluate works depth-first: it evaluates each child
 * and buddy, folds their works and person affiliation periods into this instance, then prints
 * header, summary, paper tables, sub-organization table and per-person links. A summary dictionary
 * is saved in the background. dumpAffiliates walks the same child tree to emit one table row per
 * person identifier.
 */
import static jp.ac.ixteria.edb.works.WorksPage.F_HTML;
import static jp.ac.ixteria.edb.works.WorksPage.F_USS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.erad.RID;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.AffiliatePeriod;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksPage.FMT;
import jp.ac.ixteria.edb.works.WorksStratum;

public class OWorks extends WorksAbs {

	private EdbOrganization organization;

	WorksStratum<OWorks, PWorks> worksStratum;

	@Override
	String getMainFilename(String base) {
		// With a valid base the name is base, start date and end date joined by hyphens, for
		// example "x-<from>-<to>". Otherwise the base and its hyphen are dropped.
		if (TextUtility.textIsValid(base)) return base + "-" + getPeriod().getDateFrom() + "-" + getPeriod().getDateTo();
		return getPeriod().getDateFrom() + "-" + getPeriod().getDateTo();
	}

	public WorksStratum<OWorks, PWorks> getWorksStratum() { return worksStratum; }

	EdbDate2 worksPeriod;
	/**
	 * Reads the period held by worksStratum, which was built from the clipped period handed to the
	 * constructor.
	 */
	public EdbDate2 getPeriod() { return worksStratum.worksPeriod; }

	/**
	 * Only createOWorks calls this. worksStratum must exist before mergePerson, which reads its
	 * m_personPeriod. false keeps person evaluation from starting while objects are still being
	 * built.
	 */
	private OWorks(WorksManager mgr, EdbOrganization o, EdbDate2 peri) {
		super(mgr, o);
		organization = o;
		// The two factory references let the stratum create related OWorks and PWorks, so
		// constructing one organization can create others.
		worksStratum = new WorksStratum<OWorks, PWorks>(mgr, this, organization, peri, OWorks::createOWorks, PWorks::createPWorks);
		mergePerson(worksStratum.m_personPeriod, false);
	}

	/**
	 * Cache keyed by organization EID plus the clipped period. The same organization asked for
	 * with different overlapping periods can yield separate instances.
	 */
	static Map<String, OWorks> hm_oworks = new HashMap<>();
	static Set<EdbEID> s_oworks = new HashSet<>();
	/**
	 * Returns null when the EID is omitted, unknown, or its expanded availability does not overlap
	 * the requested period. Otherwise the period becomes the intersection, e.g. availability
	 * 2015–2025 and request 2020–2030 give 2020–2025 in both the key and the instance.
	 */
	static OWorks createOWorks(WorksManager mgr, EdbEID eid, EdbDate2 period) {
		if (mgr.isOmitted(eid)) return null;
		EdbOrganization o = mgr.getEDB().getOrganization(eid);
		if (o == null) return null;
		EdbDate2 p1 = mgr.periodExpand(o.getAvailablePeriod());
		if (!p1.isOverlap(period)) return null;
		p1 = p1.intersection(period);
		String key = "EID=" + eid + ":" + p1.getDateFrom().intValue() + "-" + p1.getDateTo().intValue();
		OWorks ow = hm_oworks.get(key);
		if (ow != null) return ow;
		ow = new OWorks(mgr, o, p1);
		s_oworks.add(eid);
		hm_oworks.put(key, ow);
		return ow;
	}
	static void adjustBuddies(WorksManager mgr) {
		// Iterates over a copy because adjustBuddies may call createOWorks, which adds to
		// hm_oworks during the loop.
		for (OWorks ow : new ArrayList<OWorks>(hm_oworks.values())) ow.worksStratum.adjustBuddies(mgr, OWorks::createOWorks);
		for (OWorks ow : new ArrayList<OWorks>(hm_oworks.values())) {
			// A fresh set per root lets checkHierarchy track visited EIDs. A loop is only reported
			// on stderr; the instance stays in place.
			if (!ow.worksStratum.checkHierarchy(new LinkedHashSet<EdbEID>())) {
				System.err.println("OWorks.checkHierarchy: " + ow.organization.eid() + " is looped.");
			}
		}
	}

	/**
	 * Adds each incoming person's period to this organization's map. A new EID gets an entry; an
	 * existing one has the incoming period merged into it. When startEvaluator is true, the
	 * person's evaluation is also queued on personEvaluators.
	 */
	private void mergePerson(Map<EdbEID, AffiliatePeriod> m_ap, boolean startEvaluator) {
		for (Map.Entry<EdbEID,AffiliatePeriod> entry : m_ap.entrySet()) {
			PWorks p = PWorks.getPWorks(entry.getKey());
			if (p != null && startEvaluator) personEvaluators.startWorker(p::evaluate, 0);
			AffiliatePeriod ap = m_personAffiliatePeriod.get(entry.getKey());
			if (ap == null) {
				m_personAffiliatePeriod.put(entry.getKey(), entry.getValue().duplicate());
			} else {
				ap.merge(entry.getValue().duplicate());
			}
		}
	}
	private void mergePerson(OWorks ow, boolean startEvaluator) {
		mergePerson(ow.m_personAffiliatePeriod, startEvaluator);
	}

	/**
	 * Worker pool for this organization's person evaluations. evaluate waits on it before reading
	 * merged person data.
	 */
	EvaluateManager personEvaluators = new EvaluateManager(evaluateManager, manager, 8);

	private static final boolean exclusive_pLED = false;
	private static EdbEID pLED_eid = new EdbEID(349713);
	private static HashSet<EdbEID> pLED_member_eids;
	static {
		pLED_member_eids = new HashSet<EdbEID>();
		pLED_member_eids.add(new EdbEID(212922));
		pLED_member_eids.add(new EdbEID(296068));
		pLED_member_eids.add(new EdbEID(207318));
		pLED_member_eids.add(new EdbEID(288559));
		pLED_member_eids.add(new EdbEID(10803));
		pLED_member_eids.add(new EdbEID(320847));
	}

	/**
	 * True when there are no children or buddies, or when every one of them has already claimed
	 * its page via pageIsCreated.
	 */
	boolean isBottom() {
		if (worksStratum.m_children.isEmpty() && worksStratum.m_buddies.isEmpty()) return true;
		for (OWorks ow : worksStratum.m_children.values()) {
			if (!ow.pageIsCreated.get()) return false;
		}
		for (OWorks ow : worksStratum.m_buddies.values()) {
			if (!ow.pageIsCreated.get()) return false;
		}
		return true;
	}

	/**
	 * With depth 1, createOSummaryBody lists only direct children, since layer + 1 < 1 fails at
	 * layer 0.
	 */
	private static final int SUMMARY_DEPTH = 1;

	/**
	 * Synchronized per instance, so a second caller blocks until the first finishes and then
	 * returns at the pageIsCreated check. Callers can therefore evaluate a child and merge it
	 * immediately afterwards.
	 */
	synchronized void evaluate(int layer, boolean mt) {
		EdbEID myEID = subject.eid();

		// Progress is printed only for the top two layers and only when mt is set, indented two
		// spaces per layer.
		if (layer < 2 && mt) {
			System.err.print("Evaluate: ");
			for (int l = 0; l < layer; l++) System.err.print("  ");
			System.err.println(caption + " (" + myEID + ")");
		}
		if (pageIsCreated.getAndSet(true)) return; // Already created.

		// Starts evaluation of this organization's own persons; the pool runs them while the
		// organizations below are processed.
		for (EdbEID e : worksStratum.m_personPeriod.keySet()) {
			PWorks p = PWorks.getPWorks(e);
			if (p == null) continue;
			personEvaluators.startWorker(p::evaluate, 0);
		}

		requestWorks();

		ArrayList<OWorks> l_orgs = new ArrayList<>();
		l_orgs.addAll(worksStratum.m_children.values());
		l_orgs.addAll(worksStratum.m_buddies.values());

		// At layer 2 the children and buddies are evaluated in parallel first. The later loop then
		// finds them done and only merges.
		if (layer == 2) {
			EvaluateManager organizationEvaluators = new EvaluateManager(null, manager, 3);
			for (OWorks o : l_orgs) {
				organizationEvaluators.startWorker(o::evaluate, layer+1, mt, 0);
			}
			organizationEvaluators.waitForWorkers();
		}

		// Each related organization must be fully evaluated before its works and persons are
		// merged. Otherwise the merge would copy incomplete results. Persons merged here also get
		// their evaluations queued.
		for (OWorks ow : l_orgs) {
			ow.evaluate(layer + 1, mt);
			mergeOrganizationWorks(ow);
			mergePerson(ow, true);
		}
		// Blocks until every person evaluation queued above has finished, so mergePersonWorks
		// below sees complete data.
		personEvaluators.waitForWorkers();

		// The page goes in a directory named from the subject's XN value and EID.
		mainPage = new WorksPage(edb, new File(subject.getXN()+"/"+subject.eid()), 2, getMainFilename(null));
		EdbReport.openPage(mainPage, caption + " (研究成果の露出度)", F_HTML, F_USS);

		// Header
		mainPage.print(F_HTML, new Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add(
			new Text("期間: "), manager.createPeriodContent(getPeriod(), F_HTML, getPeriod()), RawText.NewLine,
			mainPage.createLinkToEdbClient(myEID, 1), mainPage.createLinkToEDB(myEID, 1)
		));

		mainPage.print(F_HTML, EdbDoc.createHeading(2, "集計対象"),
			createTargetOrganizationTable(mainPage, caption).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

		// A person's works are merged once per ANY affiliation interval, so works outside the
		// person's time in the organization stay out.
		for (Map.Entry<EdbEID, AffiliatePeriod> entry : worksStratum.m_personPeriod.entrySet()) {
			PWorks p = PWorks.getPWorks(entry.getKey());
			if (p == null) continue;
			AffiliatePeriod ap = entry.getValue();
			if (ap != null && ap.affiliated(AffiliatePeriod.Type.ANY)) {
				for (EdbDate2 d2 : ap.get(AffiliatePeriod.Type.ANY)) mergePersonWorks(p, d2);
			}
		}

		classifyWorks();
		// The counters are rebuilt from the merged affiliation map. For example, a person with 24
		// REGULAR months raises numberOfRPersons by 1 and rPersonMonths by 24.
		numberOfAPersons = numberOfPersons = numberOfRPersons = 0;
		aPersonMonths = pPersonMonths = rPersonMonths = 0;
		for (AffiliatePeriod ap : m_personAffiliatePeriod.values()) {
			if (ap.affiliated(AffiliatePeriod.Type.REGULAR)) {
				numberOfRPersons++;
				rPersonMonths += ap.getMonths(AffiliatePeriod.Type.REGULAR);
			}
			if (ap.affiliated(AffiliatePeriod.Type.MEMBER)) {
				numberOfPersons++;
				pPersonMonths += ap.getMonths(AffiliatePeriod.Type.MEMBER);
			}
			if (ap.affiliated(AffiliatePeriod.Type.ANY)) {
				numberOfAPersons++;
				aPersonMonths += ap.getMonths(AffiliatePeriod.Type.ANY);
			}
		}
		WorksPage wpage = printPersonList(mainPage, m_personAffiliatePeriod);

		// Analyze paper
		UDict dict = new UDict();
		classifyArticleIntoJournal();
		analyze();

		mainPage.print(F_HTML, EdbDoc.createHeading(2, "学術論文集計"));
		mainPage.print(createSummary(mainPage, wpage, dict).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

		mainPage.tableStart(F_USS, "EDB論文", 0, 0);
		mainPage.print(createEDBPapersDetail());
		mainPage.tableEnd(F_USS);

		mainPage.tableStart(F_USS, "Scopus論文", 0, 0);
		mainPage.print(createScopusPapersDetail());
		mainPage.tableEnd(F_USS);

		// Buddies are added row by row here, because createOSummaryBody covers only children.
		if (worksStratum.m_children.size()>0 || worksStratum.m_buddies.size()>0) {
			mainPage.print(F_HTML, EdbDoc.createHeading(2, "下位＆関連組織"));
			EdbDoc.Container table = EdbDoc.createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"));
			table.add(EdbDoc.createTableTitle("下位＆関連組織"));
			table.add(createOSummaryHeader(mainPage));
			table.add(createOSummaryBody(mainPage, 0));
			for (OWorks ow : worksStratum.m_buddies.values()) table.add(ow.createOSummaryContent(mainPage, ow));
			mainPage.print(new FMT(F_HTML, F_USS), table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

		}


		// 集計対象内教員リスト
		double m;
		mainPage.print(F_HTML, EdbDoc.createHeading(2, "所属教員別集計"));
		// Person-months are divided by the combined months to give persons per year, e.g. 120 / 24
		// = 5.0. When m is 0 the figure is left out by passing null.
		m = getCombinedMonths();
		mainPage.print(F_HTML, new Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add(
			new Container(EdbDoc.CT.UnorderedList).add(
				new Container(EdbDoc.CT.ListItem).add(mainPage.createLinkTo(wpage, "regular", "_blank", "本務教員"), m > 0 ? new Text("（" + TextUtility.textFromReal(1, rPersonMonths/m)+"人/年）\n") : null),
				new Container(EdbDoc.CT.ListItem).add(mainPage.createLinkTo(wpage, "teacher", "_blank", "本務+併任教員"), m > 0 ? new Text("（" + TextUtility.textFromReal(1, pPersonMonths/m)+"人/年）\n") : null),
				new Container(EdbDoc.CT.ListItem).add(mainPage.createLinkTo(wpage, "any", "_blank", "本務+併任教員+その他"), m > 0 ? new Text("（" + TextUtility.textFromReal(1, aPersonMonths/m)+"人/年）\n") : null)
			)
		));

		EdbReport.closePage(mainPage);

		// The dictionary is written on an edb worker after the page is closed. A failure only
		// prints the exception, and the page is not affected.
		final UDict myDict = dict;
		edb.startWorker(() -> {
			try {
				UTLF u = new UTLF();
				u.setContent(new UTLFContent(myDict));
				u.save(new File(mainPage.getDir()+"/summary.utlf"));
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
			}
		}, 0);
	}

	/**
	 * Skips children with no persons, and children that manager reports as succeeded by a buddy
	 * among the descendants, so the same staff are not listed twice.
	 */
	private EdbDoc.Content createOSummaryBody(WorksPage page, int layer) {
		Container container = new EdbDoc.Container();
		Set<EdbEID> s_decendants = worksStratum.getDecendants();

		for (OWorks ow : worksStratum.m_children.values()) {
			if (ow.m_personAffiliatePeriod.size() == 0) continue;
			if (manager.buddyIsSucceededBy(ow.subject.eid(), s_decendants)) continue;

			container.add(createOSummaryContent(page, ow, null, true, layer));
			if (layer + 1 < SUMMARY_DEPTH && ow.worksStratum.m_children.size() > 0) container.add(ow.createOSummaryBody(page, layer + 1));
		}
		return container;
	}

	/**
	 * Shows headcount text and fills dict with 教員数 (MEMBER persons) and 教員年 (their months
	 * overlapping the manager's period, divided by 12).
	 */
	private Content createSummary(WorksPage page, WorksPage wpage, UDict dict) {
		double m;
		EdbDoc.Container container = new EdbDoc.Container();
		m = getCombinedMonths();
		container.add(
			page.limitFMT(F_HTML, new Container(
				EdbDoc.createBlock(TextWeight.Bold).add(new Text("教員構成: " + numberOfPersons + "名"), (m > 0) ? new Text("(" + TextUtility.textFromReal(1, pPersonMonths/m)+"人/年)") : null, RawText.NewLine, new Text("，本務: " + numberOfRPersons + "名"), (m > 0) ? new Text("(" + TextUtility.textFromReal(1, rPersonMonths/m)+"人/年)") : null, RawText.NewLine),
				new Text(" -> "),
				EdbDoc.createBlock(mainPage.createLinkTo(wpage, "any", "_blank", "教員別集計"), TextWeight.Bold),
				RawText.NewLine
			))
		);
		// m first holds the overlap of the manager's period with this report's period. If that
		// overlap is empty, no dictionary entries are written.
		m = manager.periodToMonths(manager.getPeriod().intersection(getPeriod()));
		if (m > 0) {
			int persons = 0;
			double months = 0;
			for (AffiliatePeriod ap : m_personAffiliatePeriod.values()) {
				if (ap != null && ap.affiliated(AffiliatePeriod.Type.MEMBER)) {
					double before = months;
					for (EdbDate2 d2 : ap.get(AffiliatePeriod.Type.MEMBER)) {
						// Reusing m is harmless here because the outer test has already been made.
						// For example, MEMBER intervals overlapping for 6 and 18 months add 24
						// months, giving 教員年 2.0 and one person.
						m = manager.periodToMonths(manager.getPeriod().intersection(d2));
						if (m > 0) {
							months += m;
						}
					}
					// A person counts once, however many of their MEMBER periods overlap.
					if (months > before) persons++;
				}
			}
			dict.addNodeObject(new UPath("教員数"), new UInteger(persons));
			dict.addNodeObject(new UPath("教員年"), new UReal(months/12));
		}
		Container table = EdbDoc.createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"));
		table.add(EdbDoc.createTableTitle("学術論文集計"));
		table.add(createOSummaryHeader(page));
		table.add(createOSummaryContent(page, this));
		return container.add(table);
	}

	/**
	 * Recursively nests buddies and children as EID/Name dictionaries. Buddies are always listed,
	 * while children are filtered by the same succession rule as createOSummaryBody. An empty
	 * Children array is omitted.
	 */
	UDict makeHierarchyDict() {
		UDict dict = new UDict();
		dict.putObject("EID", new UInteger(subject.eid().get()));
		dict.putObject("Name", new UString(caption));
		if (worksStratum.m_buddies.size() > 0) {
			UArray array = new UArray();
			for (OWorks ow : worksStratum.m_buddies.values()) {
				if (ow == null) continue;
				array.addObject(ow.makeHierarchyDict());
			}
			dict.putObject("Buddies", array);
		}

		UArray array = new UArray();
		Set<EdbEID> s_decendants = worksStratum.getDecendants();
		for (EdbEID eid : worksStratum.m_children.keySet()) {
			if (manager.buddyIsSucceededBy(eid, s_decendants)) continue;
			OWorks ow = worksStratum.m_children.get(eid);
			if (ow == null) continue;
			array.addObject(ow.makeHierarchyDict());
		}
		if (array.size() > 0) dict.putObject("Children", array);
		return dict;
	}

	/**
	 * Chooses the identifier written in the fifth column of dumpAffiliates rows.
	 */
	enum DumpAFM {
		EDB,
		AUID,
		ERAD,
	}

	/**
	 * Produces five cells: surname in Japanese and English, given name in Japanese and English,
	 * and the first title valid at present. Only the first surname and given-name datum is used,
	 * and a blank cell stands in for any missing value.
	 */
	private EdbDoc.Container dumpAffiliates_person(EdbEIDHolder p) {
		EdbDoc.Container container = new EdbDoc.Container();
		EdbPerson person = edb.getPerson(p);
		// 1-2
		Content cell_ja = EdbDoc.BlankCell, cell_en = EdbDoc.BlankCell;
		Iterator surnameIterator = person.iterable("@.surname").iterator();
		if (surnameIterator.hasNext()) {
			EdbDatum datum = (EdbDatum) surnameIterator.next();
			EdbCaption cap = datum.getCaption();
			cell_ja = EdbDoc.createCell(""+cap.getMainJapanese());
			cell_en = EdbDoc.createCell(""+cap.getMainEnglish());
		}
		container.add(cell_ja, cell_en);
		// 3-4
		cell_ja = cell_en = EdbDoc.BlankCell;
		Iterator givenIterator = person.iterable("@.givenname").iterator();
		if (givenIterator.hasNext()) {
			EdbDatum datum = (EdbDatum) givenIterator.next();
			EdbCaption cap = datum.getCaption();
			cell_ja = EdbDoc.createCell(""+cap.getMainJapanese());
			cell_en = EdbDoc.createCell(""+cap.getMainEnglish());
		}
		container.add(cell_ja, cell_en);
		// 5
		cell_ja = EdbDoc.BlankCell;
		for (EdbDatum datum : person.iterable("@.title")) {
			if (datum.atPresent()) {
				cell_ja = EdbDoc.createCell(""+datum.getCaption(8));
				break;
			}
		}
		container.add(cell_ja);
		return container;
	}
	/**
	 * row0 holds the organization EID, the parent EID (or blank), and the Japanese and English
	 * names. Each person identifier gets a copy of row0 extended with the identifier, the person
	 * cells and the affiliation periods. A person with two AUIDs therefore gives two rows.
	 */
	public EdbDoc.Container dumpAffiliates(DumpAFM afm, int layer) {
		EdbDoc.Container container = new EdbDoc.Container();
		EdbDoc.Container row0 = EdbDoc.createTableRow();
		// 1-2
		row0.add(EdbDoc.createCell(""+organization.eid()));
		EdbDoc.Content cell = EdbDoc.BlankCell;
		EdbEID peid = organization.getParent();
		if (peid.isValid()) cell = EdbDoc.createCell(""+peid);
		row0.add(cell);
		// 3-4
		EdbCaption cap = organization.getCaption(2);
		row0.add(EdbDoc.createCell(""+cap.getMainJapanese()));
		row0.add(EdbDoc.createCell(""+cap.getMainEnglish()));
		for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
			EdbPerson person = edb.getPerson(entry.getKey());
			if (person == null) continue;
			person.mapping();
			AffiliatePeriod ap = entry.getValue();
			switch (afm) {
			case AUID:
				for (Logistics.Id id : EdbReport.eqIdRetriever.retrieveEqIds(person.createLogisticsId(), Author.idHandler)) {
					EdbDoc.Container row = row0.duplicate();
					row.add(EdbDoc.createCell(id.getLocalId(1)));
					row.add(dumpAffiliates_person(person));
					container.add(ap.dumpPeriods(row));
				}
				break;
			case ERAD:
				for (Logistics.Id id : EdbReport.eqIdRetriever.retrieveEqIds(person.createLogisticsId(), RID.idHandler)) {
					EdbDoc.Container row = row0.duplicate();
					row.add(EdbDoc.createCell(id.getLocalId(1)));
					row.add(dumpAffiliates_person(person));
					container.add(ap.dumpPeriods(row));
				}
				break;
			default:
				// In EDB mode one row is written per EID in the person's expansion, with person
				// cells looked up for that EID.
				for (EdbEID p : person.getExpand()) {
					EdbDoc.Container row = row0.duplicate();
					row.add(EdbDoc.createCell(""+p.eid()));
					row.add(dumpAffiliates_person(p));
					container.add(ap.dumpPeriods(row));
				}
			}
		}
		// Children are dumped with layer - 1 while layer is not negative. For example, layer 1
		// covers this organization, its children and its grandchildren.
		if (layer >= 0) {
			for (OWorks ch : worksStratum.m_children.values()) container.add(ch.dumpAffiliates(afm, layer-1));
		}
		return container;
	}
	/**
	 * The first ten headings line up with the four organization cells, the identifier and the five
	 * person cells. Only the fifth heading changes with the mode, and each switch branch replaces
	 * the initial array.
	 */
	public static EdbDoc.Container createDumpAffiliatesHeader(DumpAFM afm) {
		EdbDoc.Container row = EdbDoc.createTableRow();
		String[] cns = new String[] {
			"組織EID","上位組織EID","組織名(日)","組織名(英)","個人EID","姓(日)","姓(英)","名(日)","名(英)","職位@現在","BEGIN","END","属性"
		};
		switch (afm) {
		case AUID:
			cns = new String[] {
				"組織EID","上位組織EID","組織名(日)","組織名(英)","AUID","姓(日)","姓(英)","名(日)","名(英)","職位@現在","BEGIN","END","属性"
			};
			break;
		case ERAD:
			cns = new String[] {
				"組織EID","上位組織EID","組織名(日)","組織名(英)","ERAD","姓(日)","姓(英)","名(日)","名(英)","職位@現在","BEGIN","END","属性"
			};
			break;
		default:
			cns = new String[] {
				"組織EID","上位組織EID","組織名(日)","組織名(英)","個人EID","姓(日)","姓(英)","名(日)","名(英)","職位@現在","BEGIN","END","属性"
			};
			break;
		}
		for (String cn : cns) row.add(EdbDoc.createCell(cn));
		return row;
	}
}
