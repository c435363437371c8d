// Stand-in for jp.ac.ixteria.db.logistics.tuir.ArticleID of the EDB platform library: article ids of
// the institutional repository, kind "TUIR.ID".
package jp.ac.ixteria.db.logistics.tuir;

import java.net.URL;
import java.util.Optional;
import jp.ac.ixteria.db.logistics.Logistics;

public class ArticleID {
  public static final Logistics.IdHandler idHandler = new Logistics.IdHandler("TUIR.ID", "http://repository.example/records/") {};

  public static Optional<URL> getArticleURL(Logistics.Id repoId) {
    return Optional.ofNullable(repoId.createURL());
  }
}
