// Stand-in for jp.ac.ixteria.db.logistics.scopus.ArticleMetrics of the EDB platform library: Scopus
// article metrics, repository record "Scopus.ArticleMetrics:<eid>" = {"fwci": 1.23, "cb": 87.5}.
package jp.ac.ixteria.db.logistics.scopus;

import java.io.IOException;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;

public class ArticleMetrics {
  public static final Handler idHandler = new Handler();

  public static class Handler {
    private Handler() {
    }

    // The metrics of the article, or null when it has none.
    public Values getMetricValues(Logistics.Id<Scopus.ArticleIdHandler> scopusId) {
      try {
        UTLF u = Logistics.getUTLFResolver().resolve(new UTLFId("Scopus.ArticleMetrics:" + scopusId.getLocalId(1)));
        return u == null ? null : new Values(u.getContentDict());
      } catch (IOException | UTLFException ex) {
        System.err.println(ex);
        return null;
      }
    }
  }

  // FWCI and citation benchmark (percentile 0..100); negative when absent.
  public static class Values {
    public double v_fwci, v_cb;

    Values(UDict d) {
      v_fwci = Double.parseDouble(d.getText("fwci", "-1"));
      v_cb = Double.parseDouble(d.getText("cb", "-1"));
    }
  }
}
