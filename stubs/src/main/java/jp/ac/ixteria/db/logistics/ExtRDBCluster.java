// Stand-in for the external RDB cluster of the EDB platform library (the type of
// Logistics.extrdbCluster): runs PgRDB queries on the PostgreSQL database named by the environment
// variable EXTRDB_URL (a JDBC URL). Idle connections are pooled, so queries may run from many threads.
package jp.ac.ixteria.db.logistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.Where;

public class ExtRDBCluster {
  private final String url;
  private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<>();

  private ExtRDBCluster(String url) {
    this.url = url;
  }

  // null (with one line on stderr) when EXTRDB_URL is unset. Connections are made by the queries, so
  // a database that cannot be reached fails each query with its SQLException.
  public static ExtRDBCluster open() {
    String url = System.getenv("EXTRDB_URL");
    if (url == null || url.isEmpty()) {
      System.err.println("EXTRDB_URL is not set; the external RDB is not used.");
      return null;
    }
    return new ExtRDBCluster(url);
  }

  public Collection<String> select1(Fields f, From from, Where where) throws SQLException {
    List<String> l = new ArrayList<>();
    for (List<String> row : query(f, from, where)) {
      l.add(row.get(0));
    }
    return l;
  }

  public List<List<String>> select(Fields f, From from, Where where) throws SQLException {
    return query(f, from, where);
  }

  public int count(From from, Where where) throws SQLException {
    return Integer.parseInt(query(null, from, where).get(0).get(0));
  }

  private List<List<String>> query(Fields f, From from, Where where) throws SQLException {
    List<Object> params = new ArrayList<>();
    String sql = PgRDB.toSQL(f, from, where, params);
    Connection c = idle.poll();
    if (c == null) {
      c = DriverManager.getConnection(url);
    }
    boolean ok = false;
    try (PreparedStatement st = c.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        st.setObject(i + 1, params.get(i));
      }
      List<List<String>> rows = new ArrayList<>();
      try (ResultSet rs = st.executeQuery()) {
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
          List<String> row = new ArrayList<>(n);
          for (int i = 1; i <= n; i++) {
            row.add(rs.getString(i));
          }
          rows.add(row);
        }
      }
      ok = true;
      return rows;
    } finally {
      if (ok) {
        idle.add(c);
      } else {
        c.close();
      }
    }
  }
}
