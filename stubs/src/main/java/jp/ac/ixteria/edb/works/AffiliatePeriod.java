// Stand-in for jp.ac.ixteria.edb.works.AffiliatePeriod of the EDB platform library: the periods in
// which a person belongs to an organization, as regular (本務) and concurrent (併任) teacher or as
// other member (その他).
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;

public class AffiliatePeriod {
  // REGULAR: 本務; MEMBER: 本務 + 併任; ANY: 本務 + 併任 + その他
  public enum Type { REGULAR, MEMBER, ANY }

  private static final String[] KIND_NAMES = {"本務", "併任", "その他"};
  // periods per affiliation kind (0 本務, 1 併任, 2 その他), sorted, overlaps joined
  private final List<List<EdbDate2>> l_kinds = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

  AffiliatePeriod() {}

  // kind as in EdbPerson.Affiliation.type
  synchronized void add(int kind, EdbDate2 p) { join(l_kinds.get(kind), p); }

  private static void join(List<EdbDate2> l, EdbDate2 p) {
    EdbDate from = p.getDateFrom(), to = p.getDateTo();
    for (int i = l.size() - 1; i >= 0; i--) {
      EdbDate2 q = l.get(i);
      if (!q.isOverlap(new EdbDate2(from, to))) continue;
      if (q.getDateFrom().compareTo(from) < 0) from = q.getDateFrom();
      if (q.getDateTo().compareTo(to) > 0) to = q.getDateTo();
      l.remove(i);
    }
    int i = 0;
    while (i < l.size() && l.get(i).getDateFrom().compareTo(from) < 0) i++;
    l.add(i, new EdbDate2(from, to));
  }

  // The periods of the type, kinds of the type joined.
  public synchronized Set<EdbDate2> get(Type t) {
    List<EdbDate2> l = new ArrayList<>();
    for (int k = 0; k <= t.ordinal(); k++) for (EdbDate2 p : l_kinds.get(k)) join(l, p);
    return new LinkedHashSet<>(l);
  }
  public boolean affiliated(Type t) { return !get(t).isEmpty(); }
  public double getMonths(Type t) {
    int m = 0;
    for (EdbDate2 p : get(t)) m += WorksManager.months(p);
    return m;
  }

  public void merge(AffiliatePeriod other) {
    AffiliatePeriod o = other.duplicate();
    for (int k = 0; k < KIND_NAMES.length; k++) for (EdbDate2 p : o.l_kinds.get(k)) add(k, p);
  }
  public synchronized AffiliatePeriod duplicate() {
    AffiliatePeriod ap = new AffiliatePeriod();
    for (int k = 0; k < KIND_NAMES.length; k++) ap.l_kinds.get(k).addAll(l_kinds.get(k));
    return ap;
  }

  // One row per period: a copy of rowPrefix followed by BEGIN, END and 属性 cells.
  public synchronized EdbDoc.Content dumpPeriods(EdbDoc.Container rowPrefix) {
    EdbDoc.Container rows = new EdbDoc.Container();
    for (int k = 0; k < KIND_NAMES.length; k++) {
      for (EdbDate2 p : l_kinds.get(k)) {
        rows.add(rowPrefix.duplicate().add(EdbDoc.createCell(p.getDateFrom().toString()),
          EdbDoc.createCell(p.getDateTo().toString()), EdbDoc.createCell(KIND_NAMES[k])));
      }
    }
    return rows;
  }
}
