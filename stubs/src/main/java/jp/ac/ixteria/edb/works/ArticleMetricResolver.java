// Stand-in for jp.ac.ixteria.edb.works.ArticleMetricResolver of the EDB platform library: article
// metrics (FWCI, citation benchmark) by article id.
package jp.ac.ixteria.edb.works;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.edb.EDB;

public class ArticleMetricResolver {
  // FWCI and citation benchmark (percentile 0..100); negative when absent.
  public static class Metrics {
    public double v_fwci, v_cb;

    Metrics(double fwci, double cb) {
      v_fwci = fwci;
      v_cb = cb;
    }
  }

  // Scopus article metrics, kept per Scopus id (also when there are none).
  public static class ArticleMetricResolver_Scopus {
    private final Map<String, Optional<Metrics>> cache = new ConcurrentHashMap<>();

    public ArticleMetricResolver_Scopus(EDB edb) {
    }

    public Metrics resolve(String scopusid) {
      Optional<Metrics> m = cache.get(scopusid);
      if (m == null) {
        ArticleMetrics.Values v = ArticleMetrics.idHandler.getMetricValues(eid.idHandler.createId(scopusid));
        m = Optional.ofNullable(v == null ? null : new Metrics(v.v_fwci, v.v_cb));
        cache.put(scopusid, m);
      }
      return m.orElse(null);
    }
  }
}
