// Stand-in for jp.ac.ixteria.db.logistics.scopus.Author of the EDB platform library: the Scopus
// author id kind; an author's profile is the repository record of the AUID id.
package jp.ac.ixteria.db.logistics.scopus;

import java.io.IOException;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

public class Author {
  public static final Scopus.AuthorIdHandler idHandler = new Scopus.AuthorIdHandler() {
    @Override
    public AuthorProfile getProfile(Logistics.Id<Scopus.AuthorIdHandler> id) {
      try {
        UTLF u = Logistics.getUTLFResolver().resolve(id);
        return u == null ? null : new AuthorProfile(u.getContentDict());
      } catch (IOException | UTLFException ex) {
        System.err.println(ex);
        return null;
      }
    }
  };
}
