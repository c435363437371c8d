// Stand-in for jp.ac.ixteria.db.logistics.Scopus of the EDB platform library: the Scopus id kinds.
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;

public class Scopus {
  // Scopus article ids ("2-s2.0-..."), kind "Scopus.EID".
  public static class ArticleIdHandler extends Logistics.IdHandler {
    protected ArticleIdHandler() {
      super("Scopus.EID", "https://www.scopus.com/record/display.uri?origin=inward&eid=");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Logistics.Id<ArticleIdHandler> createId(String scopusEid) {
      return super.createId(scopusEid);
    }
  }

  // Scopus author ids (AUID), kind "Scopus.AUID".
  public abstract static class AuthorIdHandler extends Logistics.IdHandler {
    protected AuthorIdHandler() {
      super("Scopus.AUID", "https://www.scopus.com/authid/detail.uri?authorId=");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Logistics.Id<AuthorIdHandler> createId(String auid) {
      return super.createId(auid);
    }

    // The author's profile, or null when there is none.
    public abstract AuthorProfile getProfile(Logistics.Id<AuthorIdHandler> id);
  }
}
