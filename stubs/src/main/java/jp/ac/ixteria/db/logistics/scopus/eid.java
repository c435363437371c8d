// Stand-in for jp.ac.ixteria.db.logistics.scopus.eid of the EDB platform library: the Scopus article
// id kind.
package jp.ac.ixteria.db.logistics.scopus;

import jp.ac.ixteria.db.logistics.Scopus;

public class eid {
  public static final Scopus.ArticleIdHandler idHandler = new Scopus.ArticleIdHandler() {};
}
