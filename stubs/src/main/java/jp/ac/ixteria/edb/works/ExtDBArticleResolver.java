// Stand-in for jp.ac.ixteria.edb.works.ExtDBArticleResolver of the EDB platform library: finds the
// external-database counterpart of an EDB article.
package jp.ac.ixteria.edb.works;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.edb.extdb.Scopus.Article;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public abstract class ExtDBArticleResolver {
  // The counterpart, or null.
  public abstract EdbArticle resolve(EdbArticle a);

  // Times cited in the external database; negative when the article cannot be resolved.
  public abstract int resolveCitation(EdbArticle a);

  // Scopus: the counterpart is the article imported from the Scopus details record of the article's
  // Scopus id. Results (also failures) are kept per Scopus id.
  public static class Scopus extends ExtDBArticleResolver {
    private final Map<String, Optional<Article>> resolved = new ConcurrentHashMap<>();
    private final jp.ac.ixteria.edb.extdb.Scopus importer = new jp.ac.ixteria.edb.extdb.Scopus(null);

    public Scopus() {
    }

    public EdbArticle checkResolved(Logistics.Id<jp.ac.ixteria.db.logistics.Scopus.ArticleIdHandler> id) {
      Optional<Article> a = resolved.get(id.getLocalId(1));
      return a == null ? null : a.orElse(null);
    }

    @Override
    public Article resolve(EdbArticle a) {
      String scopusid = a.getScopus();
      if (scopusid == null || scopusid.isEmpty()) return a instanceof Article ? (Article) a : null;
      Optional<Article> r = resolved.get(scopusid);
      if (r == null) {
        r = Optional.ofNullable(a instanceof Article ? (Article) a : importDetails(scopusid));
        Optional<Article> r0 = resolved.putIfAbsent(scopusid, r);
        if (r0 != null) r = r0;
      }
      return r.orElse(a instanceof Article ? (Article) a : null);
    }

    private Article importDetails(String scopusid) {
      try {
        UTLF u = Logistics.getUTLFResolver().resolve(jp.ac.ixteria.edb.extdb.Scopus.createId_DetailsEID(scopusid));
        if (u == null) return null;
        EdbArticle a = importer.importArticleFromDetails(u, null);
        return a instanceof Article ? (Article) a : null;
      } catch (IOException | UTLFException ex) {
        System.err.println(scopusid + ": " + ex);
        return null;
      }
    }

    @Override
    public int resolveCitation(EdbArticle a) {
      EdbArticle s = a == null ? null : resolve(a);
      return s == null ? -1 : s.getCitation();
    }

    // The Scopus id of the article's counterpart, or null.
    public String resolveId(EdbArticle a) {
      EdbArticle s = resolve(a);
      return s == null ? null : s.getScopus();
    }
  }
}
