/*
 * Runs EdbReport in separate JVMs through Run and checks the files and messages it produces.
 * runReports runs once before all tests and makes two AP reports. The first report goes into d1.
 * Its hierarchy-new.utlf is edited into the hierarchy.utlf of the second, fiscal-year report,
 * which goes into d2. The tests then only read those two folders and the two Run results, so their
 * order does not matter. The last two tests start their own runs in fresh temporary folders. Tests
 * that need the external RDB are skipped through assumeTrue when EXTRDB_URL is not set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AP report on the sample data: a first run over 2019-2024 without the external RDB and with the
 * sample hierarchy.utlf, and a second run over fiscal 2020-2021 with the external RDB (when
 * EXTRDB_URL is set) and a hierarchy.utlf made from the first run's hierarchy-new.utlf.
 */
class ApReportTest {
  /**
   * Null when the environment lacks the variable, and run2 then runs without the external RDB,
   * just as run1 always does.
   */
  static final String DB = System.getenv("EXTRDB_URL");
  @TempDir
  static Path tmp;
  static Path d1;
  static Path d2;
  static Run run1;
  static Run run2;

  @BeforeAll
  static void runReports() throws Exception {
    // createDirectories returns ap1/resource and getParent gives ap1, so d1 starts with a resource
    // folder; affiliatesWorkbookOnlyWithAResourceFolder relies on this, while d2 is made without
    // one.
    d1 = Files.createDirectories(tmp.resolve("ap1/resource")).getParent();
    Files.copy(Path.of("stubs/data/hierarchy.utlf"), d1.resolve("hierarchy.utlf"));
    // A well-formed checked list with one entry, so run1 must print no UTLFException (see
    // checkedListErrorsArePrintedAndTheRunGoesOn).
    Path checked = Files.writeString(tmp.resolve("checked.utlf"), "{\"CheckedEID\": [{\"ref\": \"EDB.EID:2001\"}]}");
    run1 = Run.edbReport(null, "-graph-conf", Run.GRAPH_CONF, "-dstdir", d1.toString(), "-checked",
            checked.toString(), "-year-from", "2019", "-year-to", "2024", "AP");
    d2 = Files.createDirectories(tmp.resolve("ap2"));
    // The user renames 医学部 and makes the buddy 100300 a top-level child.
    JSONObject h = new JSONObject(Run.read(d1.resolve("hierarchy-new.utlf")).replace("\"医学部\"", "\"医学部（階層）\""));
    // Only the first buddy is moved into Children, and the Buddies key is then dropped;
    // hierarchyGivesNamesAndBuddies expects run2 to list 100300 as a buddy again in its own
    // hierarchy-new.utlf.
    h.getJSONArray("Children").put(h.getJSONArray("Buddies").get(0));
    h.remove("Buddies");
    Files.writeString(d2.resolve("hierarchy.utlf"), h.toString());
    // Truncated JSON that cannot be parsed; run2 must print a UTLFException yet still exit 0 and
    // write its pages.
    Path broken = Files.writeString(tmp.resolve("broken.utlf"), "{\"CheckedEID\": [");
    // With -fiscal the years 2020 to 2021 become April 2020 to March 2022, which is why the page
    // names of run2 read 2020-04-2022-03.
    run2 = Run.edbReport(DB, "-graph-conf", Run.GRAPH_CONF, "-dstdir", d2.toString(), "-checked",
            broken.toString(), "-fiscal", "-year-from", "2020", "-year-to", "2021", "AP");
  }

  /**
   * Compares against tag-free text with white space made single spaces, so a table row reads as
   * its cells joined by one space.
   */
  static String page(Path dir, String name) throws Exception {
    return Run.text(dir.resolve(name));
  }

  @Test
  void apCountsTheSampleDataOnEveryPage() throws Exception {
    // The run's stderr is the failure message, so a failing assertion shows what EdbReport
    // printed.
    assertEquals(0, run1.exit, run1.err);
    assertTrue(run1.err.contains("EXTRDB_URL is not set"), run1.err);
    // 14 EDB articles: kinds 6, 3, 1, 2, 2, Latin titles in brackets.
    assertTrue(page(d1, "index.html").contains("サンプル大学 2019 - 2024 22.0 6 (6) 3 (0) 1 (1) 2 (1) 2 (2) 14 (10)"));
    String persons = page(d1, "organization/100000/2019-2024-person.html");
    assertTrue(persons.contains("山田 太郎 理工学部 教授 博士 2019 - 2024 72.0 3 (3) 1 (0) 0 (0) 1 (1) 1 (1) 6 (5)"));
    assertTrue(persons.contains("佐藤 花子 医学部 准教授 2019 - 2022-03-31 39.0"));
    // The raw HTML is read because Run.text drops attributes along with the tags, so the table ids
    // survive only here.
    String html = Run.read(d1.resolve("organization/100000/2019-2024-person.html"));
    for (String id : List.of("regular", "teacher", "any")) {
      assertTrue(html.contains("id=\"" + id + "\""), id);
    }
    // 高橋 美咲 is a researcher: only in the list of all members.
    assertEquals(1, persons.split("高橋 美咲").length - 1);
    assertTrue(page(d1, "organization/100110/2019-2024.html").contains("集計対象 組織 区分 期間 構成員数 情報工学科"));
    String edb = Run.read(d1.resolve("organization/100000/edb-2019-2024.html"));
    assertTrue(edb.contains("classified-by-journals") && edb.contains("サンプル大学紀要"));
    // The "説明" links lead to html/description.html, which holds their four anchors.
    String desc = Run.read(d1.resolve("organization/100000/../../html/description.html"));
    for (String a : List.of("edb", "scopus", "classified-by-journals", "classified-by-subjects")) {
      assertTrue(edb.contains("../../html/description.html#") && desc.contains("id=\"" + a + "\""), a);
    }
    // Each of the persons 2001 to 2005 must have a person page.
    for (int p = 2001; p <= 2005; p++) {
      assertTrue(Files.exists(d1.resolve("person/" + p + "/index.html")), "person " + p);
    }
    // The summary must agree with the index row: 4 teachers and 22.0 person-years.
    JSONObject summary = new JSONObject(Run.read(d1.resolve("organization/100000/summary.utlf")));
    assertEquals(4, summary.getInt("教員数"));
    assertEquals(22.0, summary.getDouble("教員年"));
    // run1 writes its own hierarchy, which must include department 100110.
    assertTrue(Run.read(d1.resolve("hierarchy-new.utlf")).contains("100110"));
  }

  @Test
  void fiscalYearRunsFromApril() throws Exception {
    assertEquals(0, run2.exit, run2.err);
    // April 2020 to March 2022: 3004, 3005, 3006, 3007 and 3012 (a calendar 2020-2021 would take
    // 3003 instead of 3007).
    String index = page(d2, "index.html");
    assertTrue(index.contains("サンプル大学 2020-04 - 2022-03 8.0 1 (1) 1 (0) 1 (1) 1 (1) 1 (1) 5 (4)"));
  }

  @Test
  void hierarchyGivesNamesAndBuddies() throws Exception {
    // The new name from run2's hierarchy.utlf must reach the organization page.
    assertTrue(page(d2, "organization/100200/2020-04-2022-03.html").contains("医学部（階層） (研究成果の露出度)"));
    // 100300, moved into Children, still gets its own organization page.
    assertTrue(Files.exists(d2.resolve("organization/100300/2020-04-2022-03.html")));
    JSONObject h = new JSONObject(Run.read(d2.resolve("hierarchy-new.utlf")));
    assertEquals(100300, h.getJSONArray("Buddies").getJSONObject(0).getInt("EID"));
  }

  @Test
  void checkedListErrorsArePrintedAndTheRunGoesOn() throws Exception {
    assertFalse(run1.err.contains("UTLFException"), run1.err);
    // Only run2 had the broken checked list.
    assertTrue(run2.err.contains("UTLFException"), run2.err);
    assertTrue(Files.exists(d2.resolve("index.html")));
  }

  @Test
  void scopusFiguresOfPersonsAndPapers() throws Exception {
    String persons = page(d1, "organization/100000/2019-2024-person.html");
    // Scopus papers, ΣSNIP, international, citations, ΣFWCI, AuthorID with profile name, lacks.
    assertTrue(persons.contains("6 7.00 4 85 10.25 7004212345 (Yamada, Taro)"));
    // A person with two AuthorIDs shows both, each with its profile name.
    assertTrue(persons.contains("7004212346 (Sato, Hanako) 57190000001 (Sato, H.)"));
    assertTrue(persons.contains("2 1.17 0 11 1.10 2 "));
    // 12 Scopus papers: 3001-3011 and 2-s2.0-85000009001 found only through an AUID; 3012-3014
    // have no Scopus record.
    assertTrue(page(d1, "index.html").contains("14 (10) 12 "));
    String scopus = page(d1, "organization/100000/scopus-2019-2024.html");
    assertTrue(scopus.contains("Quantum-Inspired Optimization for Routing"));
    assertTrue(scopus.contains("2-s2.0-85000009011 × ○"));
    assertFalse(scopus.contains("情報工学科におけるプログラミング教育の実践"));
    String raw = Run.read(d1.resolve("organization/100000/scopus-2019-2024.html"));
    // Cuts the raw HTML between the intl-collab and researcher-paper ids and writes it under tmp,
    // outside d1, so Run.text can be reused without adding a page to the walk in
    // everyUssPageHasItsCsvAndLink. A missing id makes indexOf give -1, and substring then throws,
    // failing the test.
    String intl = Run.text(Files.writeString(tmp.resolve("intl.html"),
            raw.substring(raw.indexOf("id=\"intl-collab\""), raw.indexOf("id=\"researcher-paper\""))));
    assertTrue(intl.contains("60100001 Northern Institute of Technology United Kingdom 7301000001 Smith J."));
    // 3005 is retracted: left out although it has a foreign co-author.
    assertFalse(intl.contains("A Survey of Graph Neural Networks"));
    // The researcher-subject-area section must be present; its subject pages are checked next.
    assertTrue(raw.contains("id=\"researcher-subject-area\""));
    assertTrue(page(d1, "organization/100000/scopus-1700-1702-2019-2024.html").contains("Artificial Intelligence"));
    assertTrue(page(d1, "organization/100000/scopus-2700-2019-2024.html").contains("Medicine"));
  }

  @Test
  void correspondenceAndKnownDatesComeFromTheExternalRdb() throws Exception {
    assumeTrue(DB != null, "EXTRDB_URL is not set");
    // Only run2 had the external RDB, so the corresponding-author mark and the known dates show up
    // only in d2.
    String scopus = page(d2, "organization/100000/scopus-2020-04-2022-03.html");
    assertTrue(scopus.contains("☆Sato H. ＠ Sample University（佐藤 花子"));
    // Its record says 2022-02-10, the abstract database 2022-06-10: outside fiscal 2021.
    assertFalse(scopus.contains("Quantum-Inspired Optimization for Routing"));
  }

  @Test
  void everyUssPageHasItsCsvAndLink() throws Exception {
    List<Path> pages;
    // Files.walk holds the folder open, so the stream is closed by the try.
    try (Stream<Path> s = Files.walk(d1)) {
      // html/description.html is no report page.
      pages = s.filter(p -> p.toString().endsWith(".html") && !p.startsWith(d1.resolve("html"))).collect(Collectors.toList());
    }
    // Guards against the loop passing because the walk found almost nothing.
    assertTrue(pages.size() > 30);
    for (Path p : pages) {
      // The anchored pattern changes only the final extension.
      String csv = p.toString().replaceAll("\\.html$", ".csv");
      assertTrue(new File(csv).exists(), csv);
      assertTrue(Run.read(p).contains(new File(csv).getName()), p.toString());
    }
    String csv = Run.read(d1.resolve("index.csv"));
    assertTrue(csv.contains("学術論文集計"));
    assertTrue(csv.contains("サンプル大学,2019 - 2024,22.0,"), csv);
    // The USS-only one-row header instead of the HTML-only two-row header.
    assertTrue(csv.contains("組織,期間,教員数(人年),学術論文 (審査論文),"), csv);
    assertFalse(csv.contains("括弧内は欧文"), csv);
  }

  @Test
  void everyLinkedGraphIsAPng() throws Exception {
    // Collects every src of a .png image on the top organization page.
    String html = Run.read(d1.resolve("organization/100000/2019-2024.html"));
    Matcher m = Pattern.compile("src=\"([^\"]+\\.png)\"").matcher(html);
    List<String> graphs = new ArrayList<>();
    while (m.find()) {
      graphs.add(m.group(1));
    }
    assertTrue(graphs.size() >= 2, html);
    for (String g : graphs) {
      // Sources are relative to the page's folder. ImageIO.read gives null for a file it cannot
      // decode, and getWidth then throws, failing the test.
      BufferedImage img = ImageIO.read(d1.resolve("organization/100000").resolve(g).toFile());
      assertTrue(img.getWidth() > 100 && img.getHeight() > 100, g);
    }
  }

  @Test
  void affiliatesWorkbookOnlyWithAResourceFolder() throws Exception {
    File xlsx = d1.resolve("resource/affiliates.xlsx").toFile();
    try (Workbook wb = new XSSFWorkbook(xlsx)) {
      assertEquals("EDB.EID", wb.getSheetAt(0).getSheetName());
      assertEquals("Scopus.AUID", wb.getSheetAt(1).getSheetName());
      assertEquals("ERAD.RID", wb.getSheetAt(2).getSheetName());
      Sheet sheet = wb.getSheetAt(0);
      Row head = sheet.getRow(0);
      String h = "";
      // getLastCellNum is one past the last cell index, so the loop covers every header cell.
      for (int c = 0; c < head.getLastCellNum(); c++) {
        h += head.getCell(c).getStringCellValue() + ",";
      }
      assertTrue(h.endsWith("BEGIN,END,属性,"), h);
      assertTrue(sheet.getLastRowNum() >= 5);
    }
    // Only d1, which had a resource folder, links the workbook.
    assertTrue(Run.read(d1.resolve("index.html")).contains("resource/affiliates.xlsx"));
    assertFalse(Run.read(d2.resolve("index.html")).contains("affiliates.xlsx"));
  }

  @Test
  void aHierarchyThatCannotBeSavedFailsTheRun(@TempDir Path d4) throws Exception {
    // A folder in place of the file makes saving the hierarchy fail, and the run must then exit 1
    // and name the file.
    Files.createDirectories(d4.resolve("hierarchy-new.utlf"));
    Run r = Run.edbReport(null, "-graph-conf", Run.GRAPH_CONF, "-dstdir", d4.toString(),
            "-year-from", "2024", "-year-to", "2024", "AP");
    assertEquals(1, r.exit, r.err);
    assertTrue(r.err.contains("hierarchy-new.utlf"), r.err);
  }

  @Test
  void clusterWritesOnlyTheIndexPage(@TempDir Path d3) throws Exception {
    // The cluster style writes only the framed index page, without the AP tables.
    Run r = Run.edbReport(null, "-graph-conf", Run.GRAPH_CONF, "-dstdir", d3.toString(),
            "-year-from", "2019", "-year-to", "2024", "cluster");
    assertEquals(0, r.exit, r.err);
    String html = Run.read(d3.resolve("index.html"));
    assertTrue(html.contains("id=\"header\"") && html.contains("id=\"footer\"") && html.contains("cautionBox"));
    assertFalse(html.contains("学術論文集計"));
    // Two EdbGate requests for each of the 5 persons (all works, and the works of the period) and
    // the prefetch; organizations make none.
    assertTrue(r.err.contains("EdbGate: 11 requests"), r.err);
  }
}
