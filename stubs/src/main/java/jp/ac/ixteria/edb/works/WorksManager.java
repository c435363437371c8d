// Stand-in for jp.ac.ixteria.edb.works.WorksManager of the EDB platform library: the report term,
// the EDB, the grapher, buddy organizations and a worker pool.
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class WorksManager extends TaskWorkers {
  private EDB edb;
  private WorksGraph.Config grapher;
  private int yearFrom, yearTo;
  private boolean fiscal;
  private EdbDate2 period;
  // registered buddies of the top organization, and organization -> the buddy that succeeds it
  private final Set<EdbEID> s_buddies = new LinkedHashSet<>();
  private final Map<EdbEID, EdbEID> m_successor = new HashMap<>();
  private Map<EdbEID, List<EdbEID>> m_children, m_persons;

  public WorksManager() {
    super(8);
  }

  public void setEDB(EDB e) { edb = e; }
  public EDB getEDB() { return edb; }
  public void setGrapher(WorksGraph.Config c) { grapher = c; }
  public WorksGraph.Config getGrapher() { return grapher; }
  public boolean isOmitted(EdbEIDHolder eh) { return false; }
  public void printHTMLHeader(WorksPage page, String title) {}
  public void printHTMLFooter(WorksPage page) {}

  // Calendar years run from January, fiscal years from April to March of the next year.
  public void setTerm(int from, int to, boolean fis) {
    yearFrom = from;
    yearTo = to;
    fiscal = fis;
    period = fiscal ? new EdbDate2(new EdbDate(from, 4, 0), new EdbDate(to + 1, 3, 99))
      : new EdbDate2(new EdbDate(from, 0, 0), new EdbDate(to, 99, 99));
  }
  public EdbDate2 getPeriod() { return period; }
  public EdbDate getDateFrom() { return period.getDateFrom(); }
  public EdbDate getDateTo() { return period.getDateTo(); }
  public int getYears() { return yearTo - yearFrom + 1; }
  public int y2year(int y) { return yearFrom + y; }
  public int getYthFromDate(EdbDate d) { return yearOf(d, false) - yearFrom; }

  // The (fiscal) year of a date; an unknown month (0) counts as January, or as December when latest.
  private int yearOf(EdbDate d, boolean latest) {
    int m = d.month();
    return fiscal && (m >= 1 && m <= 3 || m == 0 && !latest) ? d.year() - 1 : d.year();
  }

  // Widens a period to whole (fiscal) years.
  public EdbDate2 periodExpand(EdbDate2 p) {
    int y0 = yearOf(p.getDateFrom(), false), y1 = yearOf(p.getDateTo(), true);
    return fiscal ? new EdbDate2(new EdbDate(y0, 4, 0), new EdbDate(y1 + 1, 3, 99))
      : new EdbDate2(new EdbDate(y0, 0, 0), new EdbDate(y1, 99, 99));
  }

  public double periodToMonths(EdbDate2 p) { return months(p); }

  // Months from the month of the start to the month of the end, both counted; 0 for an empty period.
  static int months(EdbDate2 p) {
    EdbDate f = p.getDateFrom(), t = p.getDateTo();
    int m = (t.year() - f.year()) * 12 + Math.min(Math.max(t.month(), 1), 12) - Math.min(Math.max(f.month(), 1), 12) + 1;
    return Math.max(m, 0);
  }

  public EdbDoc.Content createPeriodContent(EdbDate2 base, EdbDate2 p) { return createPeriodContent(base, WorksPage.F_HTML, p); }

  // "FROM - TO"; in HTML an end that differs from the base period is shown bold.
  public EdbDoc.Content createPeriodContent(EdbDate2 base, WorksPage.FMT fmt, EdbDate2 p) {
    boolean html = (fmt.getFMT() & WorksPage.F_HTML.getFMT()) != 0;
    return new EdbDoc.Container(dateContent(p.getDateFrom(), html && base.getDateFrom().compareTo(p.getDateFrom()) != 0),
      new EdbDoc.Text(" - "), dateContent(p.getDateTo(), html && base.getDateTo().compareTo(p.getDateTo()) != 0));
  }
  private static EdbDoc.Content dateContent(EdbDate d, boolean bold) {
    return bold ? EdbDoc.createBlock(new EdbDoc.Text(d.toString()), EdbDoc.TextWeight.Bold) : new EdbDoc.Text(d.toString());
  }

  public EdbDoc.Content createDateContent(EdbDate d) { return new EdbDoc.Text(d == null ? "" : d.toString()); }
  public EdbDoc.Content createLatinValue(int count) { return EdbDoc.createBlock("(" + count + ")", EdbDoc.TextSize.p80); }
  public EdbDoc.Content createLatinDescription(boolean b) {
    return EdbDoc.createBlock(b ? "(括弧内は欧文タイトルの件数)" : "(括弧内は欧文)", EdbDoc.TextSize.p80);
  }

  // One header cell per target year.
  public EdbDoc.Content createYearsHeader() {
    EdbDoc.Container c = new EdbDoc.Container();
    for (int y = 0; y < getYears(); y++) c.add(EdbDoc.createCell(y2year(y) + (fiscal ? "年度" : ""), EdbDoc.CellType.Header));
    return c;
  }

  // A top-level node of hierarchy.utlf becomes a buddy of the top organization; the organizations
  // listed below it (Children, Buddies) are succeeded by it.
  public synchronized void registBuddy(UDict node) {
    EdbEID eid = new EdbEID((int) node.getInteger("EID", 0));
    if (!eid.isValid()) return;
    s_buddies.add(eid);
    registSuccession(eid, node);
  }
  private void registSuccession(EdbEID buddy, UDict node) {
    for (String key : new String[] {"Children", "Buddies"}) {
      for (UDict ud : node.getObjectList(UDict.class, key)) {
        EdbEID e = new EdbEID((int) ud.getInteger("EID", 0));
        if (e.isValid() && !e.equals(buddy)) m_successor.putIfAbsent(e, buddy);
        registSuccession(buddy, ud);
      }
    }
  }
  public synchronized boolean buddyIsSucceededBy(EdbEID org, Set<EdbEID> descendants) {
    EdbEID s = m_successor.get(org);
    return s != null && descendants.contains(s);
  }
  synchronized List<EdbEID> getBuddies() { return new ArrayList<>(s_buddies); }

  // Organizations whose parent is the given one, in EID order.
  synchronized List<EdbEID> getChildOrganizations(EdbEID parent) {
    if (m_children == null) {
      m_children = new HashMap<>();
      for (EdbEID e : edb.getTupleEIDs("organization")) {
        EdbOrganization o = edb.getOrganization(e);
        if (o != null && o.getParent().isValid()) m_children.computeIfAbsent(o.getParent(), k -> new ArrayList<>()).add(e);
      }
    }
    return m_children.getOrDefault(parent, List.of());
  }

  // Persons with an affiliation to the organization, in EID order.
  synchronized List<EdbEID> getAffiliatedPersons(EdbEID org) {
    if (m_persons == null) {
      m_persons = new HashMap<>();
      for (EdbEID e : edb.getTupleEIDs("person")) {
        EdbPerson p = edb.getPerson(e);
        if (p == null) continue;
        for (EdbPerson.Affiliation a : p.getAffiliations()) {
          List<EdbEID> l = m_persons.computeIfAbsent(a.organization, k -> new ArrayList<>());
          if (!l.contains(e)) l.add(e);
        }
      }
    }
    return m_persons.getOrDefault(org, List.of());
  }
}
