// Stand-in for com.elsevier.scopus.ArticleAbstract of the Scopus client: the Scopus abstract tables
// of the external RDB, abstract(eid, year, date), author(eid, aunth, auid, auname, afid, afname,
// afcountry, corre, ours) and area(eid, subject, area), as PgRDB descriptors, and their author rows.
package com.elsevier.scopus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB.Column;
import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.TableSpec;
import jp.ac.ixteria.db.common.PgRDB.Where;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Author;
import jp.ac.ixteria.db.utlf.UTLFId;

public class ArticleAbstract {
  public static final TableSpec extrdb_t_abstract = new TableSpec("abstract");
  public static final TableSpec extrdb_t_author = new TableSpec("author");
  public static final TableSpec extrdb_t_area = new TableSpec("area");
  public static final Column extrdb_c_eid = new Column("eid");
  public static final Column extrdb_c_year = new Column("year");
  public static final Column extrdb_c_date = new Column("date");
  public static final Column extrdb_c_afid = new Column("afid");
  public static final Column extrdb_c_afcountry = new Column("afcountry");
  public static final Column extrdb_c_corre = new Column("corre");
  public static final Column extrdb_c_subject = new Column("subject");
  public static final Column extrdb_c_area = new Column("area");
  private static final Fields authorFields = new Fields(new Column("aunth"), new Column("auid"),
      new Column("auname"), extrdb_c_afid, new Column("afname"), extrdb_c_corre, new Column("ours"));

  // One author row of an article: an author with one of its affiliations.
  public static class AuthorInfo {
    public int aunth;
    public UTLFId auid;
    public String auname;
    public UTLFId afid;
    public String afname;
    public boolean corre;
    public boolean ours;
    public int v_retr;
  }

  // The author rows of the article, in table order (v_retr counts them); empty without an external
  // RDB or on an error (printed).
  public static List<AuthorInfo> extrdbRetrieveAuthorInfo(Logistics.Id<Scopus.ArticleIdHandler> scopusArticleId) {
    List<AuthorInfo> l = new ArrayList<>();
    ExtRDBCluster cluster = Logistics.extrdbCluster;
    if (cluster == null) {
      return l;
    }
    try {
      for (List<String> r : cluster.select(authorFields, new From(extrdb_t_author.getTable()),
          new Where(extrdb_c_eid.eq(scopusArticleId.getLocalId(1))))) {
        AuthorInfo ai = new AuthorInfo();
        ai.aunth = r.get(0) == null ? 0 : Integer.parseInt(r.get(0));
        ai.auid = valid(r.get(1)) ? Author.idHandler.createId(r.get(1)) : null;
        ai.auname = r.get(2);
        ai.afid = valid(r.get(3)) ? new UTLFId("Scopus.AFID:" + r.get(3)) : null;
        ai.afname = r.get(4);
        ai.corre = "t".equals(r.get(5));
        ai.ours = "t".equals(r.get(6));
        ai.v_retr = l.size();
        l.add(ai);
      }
    } catch (SQLException e) {
      System.err.println(e);
    }
    return l;
  }

  private static boolean valid(String s) {
    return s != null && !s.isEmpty();
  }
}
