// Stand-in for com.elsevier.scopus.Article of the Scopus client: the publication date of a Scopus
// article as recorded in the abstract table of the external RDB.
package com.elsevier.scopus;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.Where;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDate;

public class Article {
  private static final Pattern DATE = Pattern.compile("(\\d{4})(?:-(\\d\\d)(?:-(\\d\\d))?)?");

  // The date "YYYY-MM-DD" (missing month or day give 0), or null when unknown or on an error.
  public static UDate extrdbGetDate(Logistics.Id<Scopus.ArticleIdHandler> id) {
    if (Logistics.extrdbCluster == null) {
      return null;
    }
    try {
      for (String d : Logistics.extrdbCluster.select1(new Fields(ArticleAbstract.extrdb_c_date),
          new From(ArticleAbstract.extrdb_t_abstract.getTable()), new Where(ArticleAbstract.extrdb_c_eid.eq(id.getLocalId(1))))) {
        Matcher m = DATE.matcher(d == null ? "" : d);
        if (m.lookingAt()) {
          return new UDate(Integer.parseInt(m.group(1)), part(m.group(2)), part(m.group(3)));
        }
      }
    } catch (SQLException e) {
      System.err.println(e);
    }
    return null;
  }

  private static int part(String s) {
    return s == null ? 0 : Integer.parseInt(s);
  }
}
