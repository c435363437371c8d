// Stand-in for jp.ac.ixteria.edb.works.WorksPage of the EDB platform library: a report page kept as
// an EdbDoc tree and written to <dstdir>/<dir0>/<filename>.html (F_HTML) and .csv (F_USS).
package jp.ac.ixteria.edb.works;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class WorksPage {
  public static class FMT {
    private final int bits;

    public FMT(int bits) {
      this.bits = bits;
    }

    public FMT(FMT... formats) {
      int b = 0;
      for (FMT f : formats) {
        b |= f.bits;
      }
      bits = b;
    }

    public int getFMT() {
      return bits;
    }
  }

  public static class USS {
    public String getDML() {
      return "EdbDocUSS";
    }
  }

  public static final FMT F_HTML = new FMT(1);
  public static final FMT F_USS = new FMT(64);
  public static String GRAY = "#d8d8d8";
  public static String LightGRAY = "#eeeeee";
  private static final String EDB_WEB = "http://edb.example/";
  private static final USS uss = new USS();
  private static File root = new File("."), styleSheet, javaScript;
  private static int globalUSSMask = -1;
  private static boolean delayWrite;
  private static final List<WorksPage> pending = new ArrayList<>();

  private final EDB edb;
  private final File dir0;
  private final int depth;
  private final String filename;
  private final List<Content> items = new ArrayList<>();
  private String title = "";
  private FMT format = new FMT(0);
  private int ussMask = -1;
  private boolean noHeader, noFooter;

  public WorksPage(EDB edb, File dir0, int depth, String filename) {
    this.edb = edb;
    this.dir0 = dir0;
    this.depth = depth;
    this.filename = filename;
  }

  public WorksPage(EDB edb, String filename) {
    this(edb, null, 0, filename);
  }

  /**
   * Sets the output root and puts the style sheet, the script and the description page that the
   * "説明" links open (html/description.html) where the pages' links lead.
   */
  public static void initialize(String outputRootDir) {
    root = new File(outputRootDir);
    root.mkdirs();
    for (File f : new File[] {styleSheet, javaScript, new File("html/description.html")}) {
      if (f == null) {
        continue;
      }
      String rel = f.getPath().replace('\\', '/');
      try (InputStream in = WorksPage.class.getResourceAsStream("/" + rel.replaceFirst("^(\\.\\./)+", ""))) {
        if (in != null) {
          Path p = new File(root, rel).toPath().normalize();
          Files.createDirectories(p.getParent());
          Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
      } catch (IOException ex) {
        System.err.println(ex);
      }
    }
  }

  public static void setDelayWrite(boolean delay) {
    delayWrite = delay;
  }

  public static void setGlobalUSSOutputMask(int mask) {
    globalUSSMask = mask;
  }

  public static void setJavaScript(File js) {
    javaScript = js;
  }

  public static void setStyleSheet(File css) {
    styleSheet = css;
  }

  public static void waitWriters() {
    while (true) {
      WorksPage p;
      synchronized (pending) {
        if (pending.isEmpty()) {
          return;
        }
        p = pending.remove(0);
      }
      p.write();
    }
  }

  public void setUSSOutputMask(int mask) {
    ussMask = mask;
  }

  public File getDir0() {
    return dir0;
  }

  public File getDir() {
    return dir0 == null ? root : new File(root, dir0.getPath());
  }

  public int getDepth() {
    return depth;
  }

  public String getFilename() {
    return filename;
  }

  public FMT getFormat() {
    return format;
  }

  public USS getUSS() {
    return uss;
  }

  public void omitHeader(boolean b) {
    noHeader = b;
  }

  public void omitFooter(boolean b) {
    noFooter = b;
  }

  public boolean open(String title, FMT... formats) {
    this.title = title;
    format = new FMT(formats);
    File d = getDir();
    d.mkdirs();
    return d.isDirectory();
  }

  public void close() {
    if (delayWrite) {
      synchronized (pending) {
        pending.add(this);
      }
    } else {
      write();
    }
  }

  public void print(Content... contents) {
    synchronized (items) {
      items.add(new Container(contents));
    }
  }

  public void print(FMT fmt, Content... contents) {
    print(limitFMT(fmt, new Container(contents)));
  }

  public Content limitFMT(FMT fmt, Content c) {
    int b = fmt.bits & (F_HTML.bits | F_USS.bits);
    return c == null || b == (F_HTML.bits | F_USS.bits) ? c
        : c.limitDML(b == F_HTML.bits ? "HTML" : b == F_USS.bits ? uss.getDML() : "");
  }

  /** Ends the current USS item: the next USS output starts after an empty record. */
  public void clearEOI() {
    print(F_USS, EdbDoc.createTableRow());
  }

  public void tableStart(FMT fmt, String tableName, int a, int b) {
    print(fmt, EdbDoc.createTableTitle(tableName));
  }

  public void tableEnd(FMT fmt) {
    print(fmt, EdbDoc.createTableRow());
  }

  private boolean writesUSS() {
    return (format.bits & (ussMask >= 0 ? ussMask : globalUSSMask) & F_USS.bits) != 0;
  }

  /** Link prefix from this page's directory to the output root. */
  private String up() {
    return "../".repeat(depth);
  }

  private String pathFrom(WorksPage from, String ext) {
    boolean same = dir0 == null ? from.dir0 == null : from.dir0 != null && dir0.getPath().equals(from.dir0.getPath());
    return (same ? "" : from.up() + (dir0 == null ? "" : dir0.getPath().replace('\\', '/') + "/")) + filename + ext;
  }

  public Content createLinkTo(WorksPage target, String anchorOrNull, String targetWindowOrNull, String text) {
    return new Text(text).linkTo(target.pathFrom(this, ".html") + (anchorOrNull != null ? "#" + anchorOrNull : ""),
        targetWindowOrNull != null ? HTML.Attr.v_target(targetWindowOrNull) : null);
  }

  public Content createLinkToEDB(EdbEID eid, int n) {
    return new Text(" [EDB]").linkTo(EDB_WEB + "edb/" + eid + "?level=" + n, HTML.Attr.Target_blank);
  }

  public Content createLinkToEdbClient(EdbEID eid, int n) {
    return new Text(" [EDB Client]").linkTo(EDB_WEB + "client/?eid=" + eid + "&level=" + n, HTML.Attr.Target_blank);
  }

  /** Links the other media (fmt) of this page, as seen from page. */
  public Content createLinkToMedia(WorksPage page, FMT fmt) {
    Container c = new Container();
    if ((fmt.bits & F_USS.bits) != 0 && writesUSS()) {
      c.add(new Text("["), new Text("CSV").linkTo(pathFrom(page, ".csv")), new Text("]"));
    }
    return c;
  }

  private static String join(Iterable<EdbDatum> l, String delimiter) {
    StringBuilder sb = new StringBuilder();
    for (EdbDatum d : l) {
      String t = d.getText();
      if (t != null && !t.isEmpty()) {
        sb.append(sb.length() > 0 ? delimiter : "").append(t);
      }
    }
    return sb.toString();
  }

  /** Title, authors, then journal and date of the article. */
  public Content createContent(EdbArticle a) {
    String journal = join(a.iterable("@.magazine"), " / ");
    return new Container(new Text(join(a.iterable("@.title"), " / ")), Text.NewLine,
        new Text(join(a.authors(), ", ")), Text.NewLine,
        new Text(journal + (journal.isEmpty() || a.getDate() == null ? "" : ", ") + (a.getDate() == null ? "" : a.getDate())));
  }

  public Content createContent(EdbTuple t, String xpath) {
    return new Text(t == null ? "" : join(t.iterable(xpath), " / "));
  }

  private void write() {
    List<Content> l;
    synchronized (items) {
      l = new ArrayList<>(items);
      items.clear();
    }
    Container body = new Container(l.toArray(new Content[0]));
    File dir = getDir();
    dir.mkdirs();
    if ((format.bits & F_HTML.bits) != 0) {
      try (PrintStream ps = new PrintStream(new FileOutputStream(new File(dir, filename + ".html")), false, StandardCharsets.UTF_8)) {
        EdbPrint ep = EdbPrint.getInstance(edb, "HTML", EdbDoc.getInstance(edb, "HTML", ps));
        ps.print("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>");
        ep.print(new Container(new Text(title)));
        ps.print("</title>\n");
        if (styleSheet != null) {
          ps.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + up() + styleSheet.getPath().replace('\\', '/') + "\">\n");
        }
        if (javaScript != null) {
          ps.print("<script type=\"text/javascript\" src=\"" + up() + javaScript.getPath().replace('\\', '/') + "\"></script>\n");
        }
        ps.print("</head>\n<body>\n");
        ep.print(new Container(noHeader ? null : EdbDoc.createHeading(1, title), body,
            noFooter ? null : EdbDoc.createParagraph().addText("Generated " + LocalDateTime.now().withNano(0))));
        ps.print("</body>\n</html>\n");
        ep.printEnd();
      } catch (IOException ex) {
        System.err.println(ex);
      }
    }
    if (writesUSS()) {
      try (PrintStream ps = new PrintStream(new FileOutputStream(new File(dir, filename + ".csv")), false, StandardCharsets.UTF_8)) {
        EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, uss.getDML(), ps));
        ep.printStart(title);
        ep.print(body);
        ep.printEnd();
      } catch (IOException ex) {
        System.err.println(ex);
      }
    }
  }
}
