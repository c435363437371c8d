/*
 * Command-line report generator that connects to the EDB database, parses options into a Config,
 * wires up UTLF resolvers, metric resolvers and a works graph, and then writes HTML/USS report
 * pages for the organization tree over a chosen year range. Control runs from main into execute,
 * which builds the shared static state (opConfig, edb, utlfResolver, graphConfig, targetPeriod)
 * and then dispatches on the style argument to makeAcademicPapers, makeCluster or JNUPapers. The
 * report methods rely on that state being set first. calcYears reads a date snapshot that
 * calcYears_init must take beforehand. openPage and closePage must be paired because they open and
 * close a shared container div.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.TUIR;
import jp.ac.ixteria.db.logistics.scopus.Subject;
import jp.ac.ixteria.db.logistics.scopus.SubjectArea;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.ExtDBSSLHandler;
import jp.ac.ixteria.edb.works.ArticleMetricResolver;
import jp.ac.ixteria.edb.works.ExtDBArticleResolver;
import jp.ac.ixteria.edb.works.JournalMetricResolver;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

@SuppressWarnings({"ResultOfObjectAllocationIgnored", "UseSpecificCatch",
    "AssignmentToMethodParameter", "ZeroLengthArrayAllocation", "NonConstantStringShouldBeStringBuffer",
    "ExceptionPrintStackTrace"})
public class EdbReport extends WorksManager {

  static final String EdbReport_dist_DIR = "http://cms.example/dist/EDB/Java/EdbReport";
  static final String EdbReport_dist_URL = EdbReport_dist_DIR + "/EdbReport.jar";
  static final String EdbReport_dist_VER = EdbReport_dist_DIR + "/EdbReport.version";
  // Printed by the -version option, which must be the first argument.
  static final double EdbReport_VERSION = 1.0;

  // Inclusive count of report years, set in execute as yearTo - yearFrom + 1; for example 2019 to
  // 2021 gives 3.
  static int targetYears = 1;
  static EdbDate2 targetPeriod;
  static boolean fiscal = false;

  static UTLFResolver utlfResolver;
  static Logistics.EqIdRetriever eqIdRetriever;

  static boolean debug = false;

  // isOmitted answers from this set, so a works holder is skipped exactly when its EID is in it.
  static Set<EdbEID> s_omit = new HashSet<>();

  @Override
  public boolean isOmitted(EdbEIDHolder eh) {
    return s_omit.contains(eh.eid());
  }

  // Prints the usage text to stderr and terminates the JVM with the given status, so callers never
  // continue after it.
  static void usage_and_exit(int st) {
    String usages[] = {
      "Usage: EdbReport [-version]",};
    for (String s : usages) {
      System.err.println(s);
    }
    System.exit(st);
  }

  // Synchronized so the checked list can be queried and extended from worker threads as well as
  // the main thread.
  static Set<UTLFId> s_checkedEID = Collections.synchronizedSet(new HashSet<>());

  // An empty or unloaded list means nothing counts as checked. Entries are compared in their
  // logistics-id form, which is also the form addChecked stores.
  static boolean checked(EdbEID eid) {
    if (s_checkedEID == null || s_checkedEID.size() == 0) {
      return false;
    }
    return s_checkedEID.contains(eid.createLogisticsId());
  }

  static void addChecked(EdbEID eid) {
    s_checkedEID.add(eid.createLogisticsId());
  }

  // Reads the CheckedEID references from the content dictionary of a UTLF file. Several -checked
  // options accumulate into the same set. On a read or parse error the exception is printed, and
  // any entries already added stay in the set.
  static void loadCheckedList(String fn) {
    try {
      UTLF u = new UTLF(new File(fn));
      UDict dict = u.getContentDict();
      if (dict != null) {
        for (UReference ur : dict.getObjectList(UReference.class, "CheckedEID")) {
          s_checkedEID.add(new UTLFId(ur));
        }
      }
    } catch (UTLFException | IOException ex) {
      System.err.println(ex);
    }
  }

  // Snapshot of today's date taken by calcYears_init. calcYears reads these fields, so it gives
  // wrong results if they were never initialized.
  private static int today_year;
  private static int today_month;
  private static int today_day;

  static void calcYears_init() {
    LocalDateTime dt = ChronoUtility.nowAsLocalDateTime();
    today_year = dt.getYear();
    today_month = dt.getMonthValue();
    today_day = dt.getDayOfMonth();
  }

  // Returns the elapsed years from a date's month to the current month, with month granularity. An
  // unknown month (below 1) counts as 7 and one above 12 is clamped to 12. Example: today 2024-03,
  // date 2020 with month 0: months = 48 - 7 + 3 = 44, giving 44/12 ≈ 3.67. Dates in the future
  // give 0.
  static double calcYears(EdbDate date) {
    int months = (today_year - date.year()) * 12;
    int m = date.month();
    // an unknown month is counted as mid-year
    if (m < 1) {
      m = 7;
    }
    if (m > 12) {
      m = 12;
    }
    months -= m;
    m = today_month;
    if (m < 1) {
      m = 1;
    }
    if (m > 12) {
      m = 12;
    }
    months += m;
    if (months <= 0.0) {
      return 0.0;
    } else {
      return months / 12.0;
    }
  }

  // Options are parsed in a single pass. Flag options flip their value on each occurrence, so a
  // flag given twice cancels out. A value option given as the last argument has nothing to
  // consume; it then falls through to the "no such option" branch.
  static class Config {

    boolean quiet = false;
    String style = "";
    String dstdir = null;
    int jcrYear;
    /**
     * Stays 0 when -year-from or -year-to is not given, and that 0 flows straight into the target
     * period and year count.
     */
    private int yearFrom;
    private int yearTo;

    int getYearFrom() {
      return yearFrom;
    }

    int getYearTo() {
      return yearTo;
    }
    boolean fiscal = false;
    String src = null;
    String dst = null;
    String encode = "UTF-8";
    String nodeDelimiter = null;
    boolean withKey = false;
    boolean withOrder = false;
    boolean withHeader = false;
    File graphConfigFile = null;
    File jnuBaseInfo = null;
    String gridName;
    List<String> rargs = new ArrayList<>();

    Config(String[] args) {
      for (int i = 0; i < args.length; i++) {
        if ("-quiet".equals(args[i])) {
          quiet = !quiet;
        } else if ("-dstdir".equals(args[i]) && i + 1 < args.length) {
          dstdir = args[++i];
        } else if ("-jcr-year".equals(args[i]) && i + 1 < args.length) {
          jcrYear = TextUtility.textToInteger(args[++i]);
        } else if ("-year-from".equals(args[i]) && i + 1 < args.length) {
          yearFrom = TextUtility.textToInteger(args[++i]);
        } else if ("-year-to".equals(args[i]) && i + 1 < args.length) {
          yearTo = TextUtility.textToInteger(args[++i]);
        } else if ("-in".equals(args[i]) && i + 1 < args.length) {
          src = args[++i];
        } else if ("-out".equals(args[i]) && i + 1 < args.length) {
          dst = args[++i];
        } else if ("-fiscal".equals(args[i])) {
          fiscal = true;
        } else if ("-encode".equals(args[i]) && i + 1 < args.length) {
          encode = args[++i];
        } else if ("-node-delimiter".equals(args[i]) && i + 1 < args.length) {
          nodeDelimiter = args[++i];
        } else if ("-with-order".equals(args[i])) {
          withOrder = !withOrder;
        } else if ("-with-key".equals(args[i])) {
          withKey = !withKey;
        } else if ("-with-header".equals(args[i])) {
          withHeader = !withHeader;
        } else if ("-checked".equals(args[i]) && i + 1 < args.length) {
          // Loads the list during parsing, so a bad file is reported before any report work
          // starts.
          loadCheckedList(args[++i]);
        } else if (args[i].equals("-grid") && i + 1 < args.length) {
          gridName = args[++i];
        } else if (args[i].equals("-no-grid")) {
          // Clears any earlier -grid, so whichever of -grid and -no-grid comes last wins.
          gridName = null;
        } else if (args[i].equals("-graph-conf") && i + 1 < args.length) {
          graphConfigFile = new File(args[++i]);
        } else if (args[i].equals("-jnu-base-info") && i + 1 < args.length) {
          jnuBaseInfo = new File(args[++i]);
        } else if (args[i].startsWith("-")) {
          System.err.println("no such option : " + args[i]);
        } else {
          rargs.add(args[i]);
        }
      }
      // The first positional argument selects the report style. Any further ones stay in rargs.
      if (!rargs.isEmpty()) {
        style = rargs.remove(0);
      }
    }
  }
  static Config opConfig;
  static EDB edb;
  static ExtDBArticleResolver.Scopus tcr_scopus;
  static JournalMetricResolver journalMetricResolver;
  static ArticleMetricResolver.ArticleMetricResolver_Scopus articleMetricResolver_scopus;
  static WorksGraph.Config graphConfig;
  static EdbReport reporter;

  // Switches stdout and stderr to autoflushing UTF-8 streams so the Japanese headings and notices
  // print correctly. An encoding error is reported and the original streams are kept.
  public static void main(String[] args) throws Exception {
    try {
      System.setOut(new PrintStream(System.out, true, "UTF-8"));
      System.setErr(new PrintStream(System.err, true, "UTF-8"));
    } catch (java.io.UnsupportedEncodingException ex) {
      System.err.println(ex);
    }
    if (args.length >= 1) {
      if (args[0].equals("-version")) {
        System.out.println(Double.toString(EdbReport_VERSION));
        System.exit(0);
      }
    }
    // Without arguments the program prints the usage text and exits with status 1.
    if (args.length == 0) {
      usage_and_exit(1);
    }
    reporter = new EdbReport();
    // The reporter is registered as the global works manager, together with an eight-worker
    // evaluation manager, before execute creates any works objects.
    WorksAbs.manager = reporter;
    WorksAbs.evaluateManager = new WorksAbs.EvaluateManager(reporter, 8);
    reporter.execute(args);
    // Forces an exit even if worker threads are still alive.
    System.exit(0);
  }

  void execute(String[] args) throws Exception {
    // Must run before any calcYears call.
    calcYears_init();
    setTaskQueueSize(2048);
    edb = new EDB();
    setEDB(edb);
    edb.connect();
    edb.setTextOperationVerbose(false);
    // Options are parsed only after the EDB connection is open, so the -checked and -grid effects
    // happen at this point.
    opConfig = new Config(args);
    // The default media grid is set up before the repository client and resolvers are created.
    if (opConfig.gridName != null) {
      Media.setupDefaultGrid(opConfig.gridName);
    }
    UTLFRepositoryClient repository = Logistics.createRepositoryClient(true, false);
    utlfResolver = new UTLFRepositoryResolver(repository, 1);
    utlfResolver.setCacheCapacity(0x40000);
    Logistics.setUTLFResolver(utlfResolver);
    eqIdRetriever = new Logistics.EqIdRetriever(utlfResolver, true);
    edb.setUTLFResolver(utlfResolver);
    edb.setCacheCapacity(0x30000);
    edb.setWorkers(32);
    edb.setTaskQueueSize(512);
    tcr_scopus = new ExtDBArticleResolver.Scopus();
    journalMetricResolver = new JournalMetricResolver(edb);
    Logistics.setupExtRDBCluster(
            new URL("http://web.example/config/servers.utlf"),
            32, 600000L);
    articleMetricResolver_scopus = new ArticleMetricResolver.ArticleMetricResolver_Scopus(edb);
    // The graph configuration is required. Without -graph-conf the program reports it and exits
    // with status 1.
    if (opConfig.graphConfigFile != null) {
      UTLF u = new UTLF(opConfig.graphConfigFile);
      if (u != null) {
        graphConfig = new WorksGraph.Config(u.getContentDict());
        graphConfig.setNumberOfMakers(64);
      }
    } else {
      System.err.println("Option -graph-conf must be set.");
      System.exit(1);
    }
    setGrapher(graphConfig);
    // The target is set before initialize. Initialize is paired with terminate at the end of
    // execute.
    graphConfig.target = -1;
    graphConfig.initialize();

    // Installs the process-wide HTTPS socket factory before the article list and metric lookups
    // make network requests.
    setupForHTTPS();

    TUIR.retrieveArticleList();

    fiscal = opConfig.fiscal;
    // A fiscal period starts in April of yearFrom and ends in March of yearTo + 1; for example
    // 2020 to 2021 covers 2020-04 through 2022-03. The calendar period runs from yearFrom to
    // yearTo, with month and day set to 0 at the start and 99 at the end.
    if (fiscal) {
      System.err.println("Fiscal Year");
      targetPeriod = new EdbDate2(new EdbDate(opConfig.getYearFrom(), 4, 0),
              new EdbDate(opConfig.getYearTo() + 1, 3, 99));
    } else {
      targetPeriod = new EdbDate2(new EdbDate(opConfig.getYearFrom(), 0, 0),
              new EdbDate(opConfig.getYearTo(), 99, 99));
    }
    targetYears = opConfig.yearTo - opConfig.yearFrom + 1;
    setTerm(opConfig.yearFrom, opConfig.yearTo, fiscal);
    // An empty style and AP through AP4 all take the same academic-papers path. An unknown style
    // is only reported, and the cleanup below still runs.
    if (TextUtility.textIsValid(opConfig.style)) {
      if (opConfig.style.equals("AP")
              || opConfig.style.equals("AP1")
              || opConfig.style.equals("AP2")
              || opConfig.style.equals("AP3")
              || opConfig.style.equals("AP4")) {
        makeAcademicPapers(EDB.EID_MyOrganizationTop, targetPeriod);
      } else if ("cluster".equals(opConfig.style)) {
        makeCluster(EDB.EID_MyOrganizationTop, targetPeriod);
      } else if ("JNU".equals(opConfig.style)) {
        new JNUPapers(reporter, targetPeriod).makeJNU();
      } else {
        System.err.println("Unknown style : " + opConfig.style);
      }
    } else {
      makeAcademicPapers(EDB.EID_MyOrganizationTop, targetPeriod);
    }
    // Runs after whichever style was chosen. It closes the EDB session and shuts down the graph
    // makers.
    edb.egClose();
    graphConfig.terminate();
  }

  // Suppresses the WorksPage header and footer and writes a custom header with a notice instead.
  // It opens a container div that only closePage closes. Returns false, without printing anything,
  // when the page cannot be opened.
  static boolean openPage(WorksPage page, String title, WorksPage.FMT... fmts) {
    page.omitHeader(true);
    page.omitFooter(true);
    if (!page.open(title, fmts)) {
      return false;
    }
    page.print(WorksPage.F_HTML, new HTML.RawText("<div id=\"container\">\n"));
    page.print(WorksPage.F_HTML, new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
            .add(EdbDoc.createHeading(1, title, EdbDoc.TextAlign.Center)),
            createNotice()
    );
    // Links to the page's other media formats, using the current format bits with the lowest bit
    // cleared.
    page.print(WorksPage.F_HTML, page.createLinkToMedia(page, new WorksPage.FMT(page.getFormat().getFMT() & (~1))));
    return true;
  }

  // Prints the closing notice and footer, closes the container div from openPage, and then closes
  // the page. It always returns true.
  static boolean closePage(WorksPage page) {
    page.print(WorksPage.F_HTML,
            createNotice(),
            new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("footer"), EdbDoc.TextAlign.Center)
            .add(new EdbDoc.Text("Institutional Research Office, Sample University")
                    .linkTo("http://cms.example/DAV/organization/276983/",
                            HTML.Attr.Target_blank, EdbDoc.TextShape.Italic))
    );
    page.print(WorksPage.F_HTML, new HTML.RawText("</div>\n"));
    page.close();
    return true;
  }

  // Builds the academic-papers index. It prepares output directories and page settings, creates
  // the person and organization works, and queues their evaluation on background workers. It
  // evaluates the top organization in the foreground, prints the summary table, and saves the
  // hierarchy. After the workers finish, it optionally writes an affiliates workbook.
  void makeAcademicPapers(EdbEID topEID, EdbDate2 period) throws UTLFException, UnsupportedEncodingException, IOException {
    WorksPage.setStyleSheet(new File("../css/report.css"));
    WorksPage.setJavaScript(new File("../js/report.js"));
    (new File(opConfig.dstdir + "/person")).mkdir();
    (new File(opConfig.dstdir + "/organization")).mkdir();
    WorksPage.initialize(opConfig.dstdir);
    WorksPage.setGlobalUSSOutputMask(65);
    // Writes are delayed, so WorksPage.waitWriters must be called after closePage to flush them.
    WorksPage.setDelayWrite(true);
    edb.egBegin();
    // Sets the "present" date to 1 May of the period's final year.
    edb.setPresent(new EdbDate(period.getDateTo().year(), 5, 1).intValue());
    System.err.println(period);

    Works.initialize(this);
    WorksPage page = new WorksPage(edb, "index");
    if (!openPage(page, "Academic Papers " + y2year(0) + "-" + y2year(getYears() - 1) + ", Sample University", WorksPage.F_HTML, WorksPage.F_USS)) {
      usage_and_exit(1);
    }

    // Each area of every subject is resolved and a SubjectArea is built from it before any works
    // are created. The objects are not kept here.
    for (Subject subject : Subject.getList()) {
      for (UTLFId id : subject.getAreaIds()) {
        UTLF u = utlfResolver.resolve(id);
        new SubjectArea(u, null);
      }
    }

    // The hierarchy is loaded from the output directory before works are created, and saved back
    // there after evaluation.
    Hierarchy.load(this, opConfig.dstdir);

    OWorks top = OWorks.createOWorks(this, topEID, period);
    OWorks.adjustBuddies(this);
    // Six daemon workers process tasks in submission order. Person evaluations come first, and
    // then the pool shrinks to one worker. Next come organizations, where bottom ones are
    // evaluated and others request works, followed by two more passes over bottom organizations.
    // Marker tasks log each stage. Every task returns early once its page is already created.
    WorksAbs.EvaluateManager backgroundWorkers = new WorksAbs.EvaluateManager(this, 6);
    backgroundWorkers.setWorkerAsDaemon(true);
    for (PWorks w : PWorks.hm_pworks.values()) {
      backgroundWorkers.startWorker(() -> {
        if (w.pageIsCreated.get()) {
          return;
        }
        w.evaluate();
      }, 0);
    }
    backgroundWorkers.startWorker(() -> {
      System.err.println("[END-OF-PERSON]");
      backgroundWorkers.setWorkers(1);
    }, 0);
    for (OWorks w : OWorks.hm_oworks.values()) {
      backgroundWorkers.startWorker(() -> {
        if (w.pageIsCreated.get()) {
          return;
        }
        if (w.isBottom()) {
          w.evaluate(10, false);
        } else {
          w.requestWorks();
        }
      }, 0);
    }
    backgroundWorkers.startWorker(() -> {
      System.err.println("[END-OF-BOTTOM]");
    }, 0);
    for (OWorks w : OWorks.hm_oworks.values()) {
      backgroundWorkers.startWorker(() -> {
        if (w.pageIsCreated.get()) {
          return;
        }
        if (w.isBottom()) {
          w.evaluate(10, false);
        }
      }, 0);
    }
    backgroundWorkers.startWorker(() -> {
      System.err.println("[END-OF-BOTTOM2]");
    }, 0);
    for (OWorks w : OWorks.hm_oworks.values()) {
      backgroundWorkers.startWorker(() -> {
        if (w.pageIsCreated.get()) {
          return;
        }
        if (w.isBottom()) {
          w.evaluate(10, false);
        }
      }, 0);
    }
    backgroundWorkers.startWorker(() -> {
      System.err.println("[END-OF-BOTTOM3]");
    }, 0);
    // The null check comes after the background tasks are queued, so those tasks may already be
    // running when usage_and_exit ends the process.
    if (top == null) {
      usage_and_exit(1);
    }
    // The top organization is evaluated on this thread while the background workers continue.
    top.evaluate(0, true);

    page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "学術論文集計"));
    // Clears the page's EOI state before the summary table is printed.
    page.clearEOI();
    EdbDoc.Container table = EdbDoc.createTable(
            new HTML.Attr("border", "1"),
            HTML.Attr.Width_p100,
            new HTML.Attr("cellspacing", "0"),
            EdbDoc.TextSize.p90
    );
    table.add(EdbDoc.createTableTitle("学術論文集計"));
    table.add(top.createOSummaryHeader(page));
    table.add(top.createOSummaryContent(page, top, null, true, 0));
    page.print(table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

    if (true) {
      UDict dict = top.makeHierarchyDict();
      Hierarchy.save(opConfig.dstdir, dict);
    }

    // Waits for the manager's workers to finish before the affiliate tables are built from the
    // evaluated tree.
    waitForWorkers();
    {
      File resourceDir = new File(new File(opConfig.dstdir), "resource");
      // The workbook is produced only when a "resource" directory already exists under the output
      // directory. It has three sheets, keyed by EDB EID, Scopus author id and ERAD researcher id.
      if (resourceDir.isDirectory()) {
        EdbDoc.Container sheets = new EdbDoc.Container();
        {
          EdbDoc.Container head = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.EDB));
          EdbDoc.Container body = EdbDoc.createTableBody();
          body.add(top.dumpAffiliates(OWorks.DumpAFM.EDB, 3));
          sheets.add(EdbDoc.createTable("EDB.EID").add(head, body));
        }
        {
          EdbDoc.Container head = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.AUID));
          EdbDoc.Container body = EdbDoc.createTableBody();
          body.add(top.dumpAffiliates(OWorks.DumpAFM.AUID, 3));
          sheets.add(EdbDoc.createTable("Scopus.AUID").add(head, body));
        }
        {
          EdbDoc.Container head = EdbDoc.createTableHead().add(OWorks.createDumpAffiliatesHeader(OWorks.DumpAFM.ERAD));
          EdbDoc.Container body = EdbDoc.createTableBody();
          body.add(top.dumpAffiliates(OWorks.DumpAFM.ERAD, 3));
          sheets.add(EdbDoc.createTable("ERAD.RID").add(head, body));
        }
        // A separate EDB instance drives the XLSX printer. On an I/O error the trace is printed,
        // but the link below is still added.
        try (PrintStream ps = new PrintStream(new FileOutputStream(new File(resourceDir, "affiliates.xlsx")))) {
          EDB edb = new EDB();
          EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET",
                  EdbDoc.getInstance(edb, "XLSX", ps));
          ep.printStart("構成員");
          ep.print(sheets);
          ep.printEnd();
        } catch (IOException ex) {
          ex.printStackTrace(System.err);
        }
        page.print(new EdbDoc.Text("affiliates.xlsx").linkTo(resourceDir.getName() + "/affiliates.xlsx")
                .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
      }
    }

    // The page is closed first and then the delayed writers are flushed before the EDB session
    // ends.
    closePage(page);
    WorksPage.waitWriters();
    edb.egEnd();
  }

  // Shares the page and works setup with makeAcademicPapers, but only retrieves works. Every
  // person and organization gets a retrieval task on the EDB workers, and the method waits for all
  // of them, then closes an index page that has no summary. The progress bars count submitted
  // tasks, not completed ones.
  void makeCluster(EdbEID topEID, EdbDate2 period) throws UTLFException, UnsupportedEncodingException, IOException {
    WorksPage.setStyleSheet(new File("../css/report.css"));
    WorksPage.setJavaScript(new File("../js/report.js"));
    (new File(opConfig.dstdir + "/person")).mkdir();
    (new File(opConfig.dstdir + "/organization")).mkdir();
    WorksPage.initialize(opConfig.dstdir);
    WorksPage.setGlobalUSSOutputMask(65);
    WorksPage.setDelayWrite(true);
    edb.egBegin();
    edb.setPresent(new EdbDate(period.getDateTo().year(), 5, 1).intValue());
    System.err.println(period);

    Works.initialize(this);
    WorksPage page = new WorksPage(edb, "index");
    if (!openPage(page, "Academic Papers " + y2year(0) + "-" + y2year(getYears() - 1) + ", Sample University", WorksPage.F_HTML, WorksPage.F_USS)) {
      usage_and_exit(1);
    }

    for (Subject subject : Subject.getList()) {
      System.err.println("ScopusSubject: " + subject.getName(""));
      for (UTLFId id : subject.getAreaIds()) {
        UTLF u = utlfResolver.resolve(id);
        SubjectArea area = new SubjectArea(u, null);
        System.err.println("\t" + area.getName(""));
      }
    }

    Hierarchy.load(this, opConfig.dstdir);

    OWorks top = OWorks.createOWorks(this, topEID, period);
    OWorks.adjustBuddies(this);
    if (true) {
      TextProgress tprog = new TextProgress(System.err, 256, 1024, PWorks.hm_pworks.size());
      tprog.begin();
      for (PWorks w : PWorks.hm_pworks.values()) {
        edb.startWorker(w::retrieveWorks);
        tprog.incrementAndGet();
      }
      tprog.end();
      tprog = new TextProgress(System.err, 256, 1024, OWorks.hm_oworks.size());
      tprog.begin();
      for (OWorks w : OWorks.hm_oworks.values()) {
        edb.startWorker(w::retrieveWorks);
        tprog.incrementAndGet();
      }
      tprog.end();
    }
    // Every retrieval must finish before the page is closed and the EDB session ends.
    edb.waitForWorkers();
    if (top == null) {
      usage_and_exit(1);
    }

    closePage(page);
    WorksPage.waitWriters();
    edb.egEnd();
  }

  // Builds the caution box that openPage and closePage print at the top and bottom of each page.
  // It states the data sources, that viewing is restricted to the university, and the intended
  // use.
  static EdbDoc.Container createNotice() {
    EdbDoc.Container p = EdbDoc.createParagraph();
    p.addText("本ページはサンプル大学教育研究者データベース(EDB)");
    p.addText("およびScopus");
    p.addText("に登録された情報をもとに作成しています．");
    p.addText("本ページの閲覧はサンプル大学内に制限されています．");
    p.addText("本ページ記載の情報は各々の学術・研究活動の把握と向上に役立てる目的でご利用下さい．");
    return p.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_cautionBox, EdbDoc.TextSize.p80);
  }

  // Left empty, together with omitHeader and omitFooter, so the only header and footer are the
  // ones written by openPage and closePage.
  @Override
  public void printHTMLHeader(WorksPage page, String title) {
  }

  @Override
  public void printHTMLFooter(WorksPage page) {
  }

  static ExtDBSSLHandler extdbSSL;

  // Builds an SSL handler from the logistics root certificates and makes its socket factory the
  // default for all HttpsURLConnection instances. On failure the error is printed and the JVM
  // default factory stays in place.
  static void setupForHTTPS() {
    try {
      extdbSSL = new ExtDBSSLHandler(Logistics.getRootCertificates(), null);
      HttpsURLConnection.setDefaultSSLSocketFactory(extdbSSL.getSSLSocketFactory());
    } catch (Exception ex) {
      System.err.println(ex);
    }
  }
}
