/*
 * Runs the JNU style against the external RDB and checks the counts in the written index.csv by
 * recounting them with its own SQL over the abstract and author tables. The CSV holds several
 * tables one after another. The check loop takes any one-cell row as the name of the table that
 * the following rows belong to. It checks only rows whose first cell is a university in AFID.
 * Tests that need the database are skipped through assumeTrue, and the last one points at a port
 * that refuses connections.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JNU style against the external RDB that stubs/extrdb.sh starts. */
class JnuTest {
  static final String DB = System.getenv("EXTRDB_URL");
  /**
   * Maps the university names in the CSV's first column to the Scopus affiliation ids bound into
   * the queries.
   */
  static final Map<String, String> AFID = Map.of("Sample University", "60000001",
          "North National University", "60000002", "East National University", "60000003");
  /**
   * Counts the abstracts of a year that have an author row t of the affiliation. The EXISTS is
   * left open so callers can add conditions on t and then close it: ONE + ")" is the plain count,
   * and ONE + " AND t.corre)" counts corresponding authors only.
   */
  static final String ONE = "SELECT count(*) FROM abstract a WHERE a.year = ? AND EXISTS (SELECT 1 FROM author t "
          + "WHERE t.eid = a.eid AND t.afid = ?";
  /**
   * Closes ONE's subquery and opens a second EXISTS over another author row s of the same article;
   * the caller appends the conditions on s and a closing ")".
   */
  static final String OTHER = ") AND EXISTS (SELECT 1 FROM author s WHERE s.eid = a.eid AND ";
  /** Binds the three AFIDs of the national universities. */
  static final String NON_JNU = "NOT (s.afid IN (?, ?, ?))";
  /** Binds "Japan" and "". */
  static final String FOREIGN = "s.afcountry <> ? AND s.afcountry <> ?";

  static Run jnu(String url, Path dst) throws Exception {
    return jnu(url, dst, "stubs/data/jnu-base-info.csv");
  }

  static Run jnu(String url, Path dst, String baseInfo) throws Exception {
    return Run.edbReport(url, "-graph-conf", Run.GRAPH_CONF, "-dstdir", dst.toString(), "-year-from",
            "2019", "-year-to", "2024", "-jnu-base-info", baseInfo, "JNU");
  }

  /**
   * Parses the whole index.csv with the default comma-and-quote format into memory.
   */
  static List<CSVRecord> csv(Path dst) throws Exception {
    return CSVFormat.DEFAULT.parse(new StringReader(Run.read(dst.resolve("index.csv")))).getRecords();
  }

  /**
   * Binds the values to placeholders 1 to n in order and reads the single row a count(*) gives.
   */
  static int count(Connection c, String sql, Object... values) throws Exception {
    try (PreparedStatement st = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        st.setObject(i + 1, values[i]);
      }
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  /**
   * An empty cell counts as 0, so it matches a SQL count of 0.
   */
  static int num(String cell) {
    return cell.isEmpty() ? 0 : Integer.parseInt(cell);
  }

  @Test
  void universitiesAreComparedWithTheSeededRows(@TempDir Path d) throws Exception {
    assumeTrue(DB != null, "EXTRDB_URL is not set");
    Run r = jnu(DB, d);
    assertEquals(0, r.exit, r.err);
    List<CSVRecord> rows = csv(d);
    int checked = 0;
    String table = "";
    try (Connection c = DriverManager.getConnection(DB)) {
      for (CSVRecord row : rows) {
        // A one-cell row switches the table, and its own first cell names no university, so the
        // AFID check below skips it.
        if (row.size() == 1) {
          table = row.get(0);
        }
        String afid = AFID.get(row.get(0));
        if (afid == null) {
          continue;
        }
        if (table.equals("JNU-Information")) {
          // JNU-Information: documents, corresponding, exterior, international.
          int y = Integer.parseInt(row.get(7));
          assertEquals(count(c, ONE + ")", y, afid), num(row.get(8)), row.toString());
          assertEquals(count(c, ONE + " AND t.corre)", y, afid), num(row.get(10)), row.toString());
          assertEquals(count(c, ONE + OTHER + "NOT (s.afid = ?))", y, afid, afid), num(row.get(13)), row.toString());
          assertEquals(count(c, ONE + OTHER + FOREIGN + ")", y, afid, "Japan", ""), num(row.get(16)), row.toString());
          checked++;
        } else if (table.equals("共同著作")) {
          // The first collaboration table: partners outside the national universities.
          int y = Integer.parseInt(row.get(2));
          // Column 6 counts domestic partners outside the three national universities, and column
          // 7 counts foreign ones; NON_JNU always binds all three AFIDs.
          assertEquals(count(c, ONE + OTHER + "s.afcountry = ? AND " + NON_JNU + ")", y, afid, "Japan", "60000001", "60000002", "60000003"), num(row.get(6)), row.toString());
          assertEquals(count(c, ONE + OTHER + NON_JNU + " AND " + FOREIGN + ")", y, afid, "60000001", "60000002", "60000003", "Japan", ""), num(row.get(7)), row.toString());
          checked++;
        } else if (table.equals("共同著作(責任×責任)")) {
          // Both sides corresponding.
          int y = Integer.parseInt(row.get(2));
          // The same two counts, with both t and s required to be corresponding authors.
          assertEquals(count(c, ONE + " AND t.corre" + OTHER + "s.corre AND s.afcountry = ? AND " + NON_JNU + ")", y, afid, "Japan", "60000001", "60000002", "60000003"), num(row.get(6)), row.toString());
          assertEquals(count(c, ONE + " AND t.corre" + OTHER + "s.corre AND " + NON_JNU + " AND " + FOREIGN + ")", y, afid, "60000001", "60000002", "60000003", "Japan", ""), num(row.get(7)), row.toString());
          checked++;
        } else if (table.equals("Month-Documents")) {
          // Month-Documents from 2019-01 on.
          for (int m = 0; m < 72; m++) {
            String month = String.format("%d-%02d%%", 2019 + m / 12, m % 12 + 1);
            assertEquals(count(c, "SELECT count(*) FROM abstract a WHERE a.date LIKE ? AND EXISTS "
                    + "(SELECT 1 FROM author t WHERE t.eid = a.eid AND t.afid = ?)", month, afid), num(row.get(5 + m)), month);
          }
          checked++;
        }
      }
    }
    // 18 rows each in the three year tables, one per university and year (3 × 6), plus one
    // Month-Documents row for each of the 3 universities.
    assertEquals(18 + 18 + 18 + 3, checked);
    String index = Run.read(d.resolve("index.html"));
    for (String id : List.of("JNU-List", "JNU-Information", "month-documents")) {
      assertTrue(index.contains("id=\"block-" + id + "\""), id);
    }
    // 常勤教員数 "1,234" in the CSV.
    assertTrue(Run.text(d.resolve("index.html")).contains("Sample University サンプル大学 1001 A 1234 "));
    // The per-university pages live under AF/<number>.
    String af = Run.read(d.resolve("AF/1001/index.html"));
    assertTrue(af.contains("id=\"block-Basic-Information\"") && af.contains("Subject-Collaboration"));
    assertTrue(Files.exists(d.resolve("AF/1001/COMP.html")) && Files.exists(d.resolve("AF/1002/linkToScopus-1.html")));
  }

  @Test
  void aUniversityWithoutBaseInfoIsLeftOut(@TempDir Path d) throws Exception {
    assumeTrue(DB != null, "EXTRDB_URL is not set");
    Path csv = d.resolve("base.csv");
    // Keeps only the first three lines of the base info, which leaves out East National
    // University, as the expected message shows.
    Files.write(csv, Files.readAllLines(Path.of("stubs/data/jnu-base-info.csv")).subList(0, 3));
    Run r = jnu(DB, d.resolve("out"), csv.toString());
    assertEquals(0, r.exit, r.err);
    assertTrue(r.err.contains("ID: East National University not found baseInfo."), r.err);
    String index = Run.read(d.resolve("out/index.html"));
    assertTrue(index.contains("North National University") && !index.contains("East National University"));
    assertTrue(Files.exists(d.resolve("out/AF/1002/index.html")));
  }

  @Test
  void aRefusingDatabaseFailsEachQuery(@TempDir Path d) throws Exception {
    // Nothing listens on port 1, so each query fails. The run still exits 0 and prints more than
    // 100 PSQLExceptions.
    Run r = jnu("jdbc:postgresql://127.0.0.1:1/extrdb?user=extrdb", d);
    assertEquals(0, r.exit, r.err);
    assertTrue(r.err.split("PSQLException").length > 100);
    for (CSVRecord row : csv(d)) {
      // Without table tracking here, the 31-cell rows of the universities are taken as the
      // JNU-Information rows; their document count must be left empty.
      if (row.size() == 31 && AFID.containsKey(row.get(0))) { // JNU-Information
        assertEquals("", row.get(8));
      }
    }
  }
}
