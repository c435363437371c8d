// Stand-in for jp.ac.ixteria.edb.works.WorksStratum of the EDB platform library: one layer of the
// organization hierarchy (child and buddy organizations, and the persons with their periods).
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class WorksStratum<O extends WorksBody, P> {
  // Makes the works of an organization or person for a period; null when there are none.
  public interface Factory<T> {
    T create(WorksManager mgr, EdbEID eid, EdbDate2 period);
  }

  public final Map<EdbEID, O> m_children = Collections.synchronizedMap(new LinkedHashMap<>());
  public final Map<EdbEID, O> m_buddies = Collections.synchronizedMap(new LinkedHashMap<>());
  public final Map<EdbEID, AffiliatePeriod> m_personPeriod = new LinkedHashMap<>();
  public final EdbDate2 worksPeriod;
  private final EdbEID eid;

  // Children come from the EDB; persons with an affiliation to the organization within the period
  // get their periods clipped to it.
  public WorksStratum(WorksManager mgr, O self, EdbOrganization org, EdbDate2 period, Factory<O> oFactory, Factory<P> pFactory) {
    self.stratum = this;
    eid = org.eid();
    worksPeriod = period;
    for (EdbEID c : mgr.getChildOrganizations(eid)) {
      O o = oFactory.create(mgr, c, period);
      if (o != null) m_children.put(c, o);
    }
    EDB edb = mgr.getEDB();
    for (EdbEID pe : mgr.getAffiliatedPersons(eid)) {
      EdbPerson person = edb.getPerson(pe);
      if (person == null) continue;
      AffiliatePeriod ap = new AffiliatePeriod();
      for (EdbPerson.Affiliation a : person.getAffiliations()) {
        if (a.organization.equals(eid) && a.period.isOverlap(period)) ap.add(a.type, a.period.intersection(period));
      }
      if (ap.affiliated(AffiliatePeriod.Type.ANY) && pFactory.create(mgr, pe, period) != null) m_personPeriod.put(pe, ap);
    }
  }

  // The top organization gets the buddies registered from hierarchy.utlf, except itself and its
  // descendants.
  public void adjustBuddies(WorksManager mgr, Factory<O> oFactory) {
    if (!eid.equals(EDB.EID_MyOrganizationTop)) return;
    Set<EdbEID> s = getDecendants();
    for (EdbEID b : mgr.getBuddies()) {
      if (b.equals(eid) || s.contains(b)) continue;
      O o = oFactory.create(mgr, b, worksPeriod);
      if (o != null) m_buddies.put(b, o);
    }
  }

  // false when the organization is reached again below itself.
  public boolean checkHierarchy(Set<EdbEID> visited) {
    if (!visited.add(eid)) return false;
    boolean ok = true;
    for (O o : subs()) if (o.stratum != null && !o.stratum.checkHierarchy(visited)) ok = false;
    visited.remove(eid);
    return ok;
  }

  // EIDs of all organizations below this one (children and buddies, recursively).
  public Set<EdbEID> getDecendants() {
    Set<EdbEID> s = new LinkedHashSet<>();
    collect(s);
    s.remove(eid);
    return s;
  }
  private void collect(Set<EdbEID> s) {
    for (O o : subs()) {
      if (o.stratum != null && s.add(o.stratum.eid)) o.stratum.collect(s);
    }
  }
  private Set<O> subs() {
    Set<O> s = new LinkedHashSet<>(m_children.values());
    s.addAll(m_buddies.values());
    return s;
  }
}
