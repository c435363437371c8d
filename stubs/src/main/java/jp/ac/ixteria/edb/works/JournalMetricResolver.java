// Stand-in for jp.ac.ixteria.edb.works.JournalMetricResolver of the EDB platform library: the Scopus
// metrics of an article's journal, by ISSN and year. Repository record "Scopus.Journal:<ISSN>" =
// {"title": text, "years": [{"year": 2019, "citescore": 3.1, "snip": 1.2, "sjr": 0.6,
//   "areas": [{"code": "1702", "rank": 45, "percentile": 78.5}, ...]}, ...]}.
package jp.ac.ixteria.edb.works;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class JournalMetricResolver {
  private final Map<String, Optional<ScopusMetrics>> cache = new ConcurrentHashMap<>();

  public JournalMetricResolver(EDB edb) {
  }

  // Metrics of the article's journal (by its ISSN) for the article's year: that year's, else the
  // latest before it, else the earliest. Null when none.
  public ScopusMetrics resolveScopus(EdbArticle a) {
    EdbDate date = a.getDate();
    int year = date == null ? 0 : date.year();
    String issn = issn(a.getISSN());
    if (issn == null) return null;
    String key = issn + "/" + year;
    Optional<ScopusMetrics> m = cache.get(key);
    if (m == null) {
      m = Optional.ofNullable(load(issn, year));
      cache.put(key, m);
    }
    return m.orElse(null);
  }

  // "1234-5678" form of an ISSN, or null.
  private static String issn(String s) {
    s = s == null ? "" : s.replace("-", "");
    return s.matches("\\d{7}[\\dX]") ? s.substring(0, 4) + "-" + s.substring(4) : null;
  }

  private static ScopusMetrics load(String issn, int year) {
    try {
      UTLF u = Logistics.getUTLFResolver().resolve(new UTLFId("Scopus.Journal:" + issn));
      if (u == null) return null;
      UDict best = null;
      long by = 0;
      for (UDict y : u.getContentDict().getObjectList(UDict.class, "years")) {
        long v = y.getInteger("year", 0);
        boolean better = best == null || (v <= year && (by > year || v > by)) || (v > year && by > year && v < by);
        if (better) {
          best = y;
          by = v;
        }
      }
      return best == null ? null : new ScopusMetrics(best);
    } catch (IOException | UTLFException ex) {
      System.err.println(ex);
      return null;
    }
  }

  // Values are negative when absent; ranks and percentiles are by ASJC area code.
  public static class ScopusMetrics {
    public int year;
    public double m_citescore, m_snip, m_sjr;
    public Map<String, Integer> m_rank = new TreeMap<>();
    public Map<String, Double> m_percentile = new TreeMap<>();
    private final Set<UTLFId> subjects = new HashSet<>(), areas = new HashSet<>();

    ScopusMetrics(UDict d) {
      year = (int) d.getInteger("year", -1);
      m_citescore = Double.parseDouble(d.getText("citescore", "-1"));
      m_snip = Double.parseDouble(d.getText("snip", "-1"));
      m_sjr = Double.parseDouble(d.getText("sjr", "-1"));
      for (UDict a : d.getObjectList(UDict.class, "areas")) {
        String code = a.getText("code", "");
        m_rank.put(code, (int) a.getInteger("rank", -1));
        m_percentile.put(code, Double.parseDouble(a.getText("percentile", "-1")));
      }
      for (Subject s : Subject.getList()) {
        for (SubjectArea area : s.getAreas()) {
          if (m_rank.containsKey(area.getCode(""))) {
            areas.add(area.getId());
            subjects.add(s.getId());
          }
        }
      }
    }

    public Collection<UTLFId> getSubjects() {
      return subjects;
    }

    public Collection<UTLFId> getSubjectAreas() {
      return areas;
    }
  }
}
