// Stand-in for jp.ac.ixteria.edb.works.WorksBody of the EDB platform library: base of the works
// report of one person or organization (its period, persons and their affiliation periods).
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;

public abstract class WorksBody {
  // person -> affiliation periods of everyone counted here (own persons and merged sub-organizations)
  public Map<EdbEID, AffiliatePeriod> m_personAffiliatePeriod = Collections.synchronizedMap(new LinkedHashMap<>());
  private final WorksManager wbManager;
  // set by the WorksStratum of an organization
  WorksStratum<?, ?> stratum;

  protected WorksBody(WorksManager mgr) { wbManager = mgr; }

  public abstract CharSequence getCaption();
  public abstract CharSequence getLongCaption();
  public abstract WorksPage getMainPage();
  public abstract EdbDate2 getPeriod();
  public abstract void retrieveWorks();
  public abstract void requestWorks();
  public abstract void classifyWorks();

  // Months of this body's period within the report term.
  public double getMonths() {
    EdbDate2 p = wbManager.getPeriod();
    return p.isOverlap(getPeriod()) ? wbManager.periodToMonths(p.intersection(getPeriod())) : 0;
  }

  // Months in which at least one counted person was affiliated (any type); 0 without persons.
  public double getCombinedMonths() {
    AffiliatePeriod all = new AffiliatePeriod();
    synchronized (m_personAffiliatePeriod) {
      for (AffiliatePeriod ap : m_personAffiliatePeriod.values()) all.merge(ap);
    }
    return all.getMonths(AffiliatePeriod.Type.ANY);
  }

  // The organizations counted here: this one, then its children and buddies, indented by depth.
  public EdbDoc.Content createTargetOrganizationTable(WorksPage page, String caption) {
    EdbDoc.Container table = EdbDoc.createTable(new HTML.Attr("border", "1"), new HTML.Attr("cellspacing", "0"));
    table.add(EdbDoc.createTableTitle("集計対象"));
    EdbDoc.Container head = EdbDoc.createTableRow();
    for (String cn : new String[] {"組織", "区分", "期間", "構成員数"}) head.add(EdbDoc.createCell(cn, EdbDoc.CellType.Header));
    table.add(head);
    addTargetRows(table, page, caption, "集計組織", 0, getPeriod(), new LinkedHashSet<>());
    return table;
  }
  private void addTargetRows(EdbDoc.Container table, WorksPage page, CharSequence cap, String kind, int depth, EdbDate2 base, Set<WorksBody> visited) {
    if (!visited.add(this)) return;
    WorksPage mp = getMainPage();
    String indent = "　".repeat(depth * 2);
    EdbDoc.Content name = depth == 0 || mp == null ? new EdbDoc.Text(indent + cap)
      : new EdbDoc.Container(new EdbDoc.Text(indent), page.createLinkTo(mp, null, null, cap.toString()));
    table.add(EdbDoc.createTableRow().add(EdbDoc.createCell(name), EdbDoc.createCell(kind),
      EdbDoc.createCell(wbManager.createPeriodContent(base, getPeriod())),
      EdbDoc.createCell(new EdbDoc.IntegerText(m_personAffiliatePeriod.size()), EdbDoc.TextAlign.Right)));
    if (stratum == null) return;
    List<WorksBody> l = new ArrayList<>(stratum.m_children.values());
    int n = l.size();
    l.addAll(stratum.m_buddies.values());
    for (int i = 0; i < l.size(); i++) {
      WorksBody wb = l.get(i);
      if (wb != null) wb.addTargetRows(table, page, wb.getCaption(), i < n ? "下位組織" : "関連組織", depth + 1, base, visited);
    }
  }
}
