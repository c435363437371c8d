// Stand-in for jp.ac.ixteria.edb.EdbDoc of the EDB platform library: a document tree of containers
// and texts with attributes. It renders to HTML, to USS records (one per table row, a table
// title introducing its table) and, through EdbPrint, to XLSX.
package jp.ac.ixteria.edb;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.ac.ixteria.edb.doc.HTML;

public class EdbDoc {
  final String kind;
  final PrintStream out;

  private EdbDoc(String kind, PrintStream out) {
    this.kind = kind;
    this.out = out;
  }

  public static EdbDoc getInstance(EDB edb, String kind, PrintStream out) {
    return new EdbDoc(kind, out);
  }

  public enum CT {
    Division("div"), ListItem("li"), TableCaption("caption"), TableHead("thead"), UnorderedList("ul");
    private final String tag;

    CT(String tag) {
      this.tag = tag;
    }
  }

  public enum Attribute { NoWrap }
  public enum CellType { Header }
  public enum ListingType { Definition }
  public enum TextAlign { Center, Left, Right }
  public enum TextShape { Italic }
  public enum TextSize { p70, p80, p90 }
  public enum TextWeight { Bold }

  public static class Content {
    private String dml;

    public Container enclosedBy(CT type, Object... attributes) {
      return new Container(type, attributes).add(this);
    }

    public Content limitDML(String dml) {
      Container c = new Container(this);
      ((Content) c).dml = dml;
      return c;
    }

    public Content linkTo(String href, Object... attributes) {
      Container c = new Container(this).add(attributes);
      c.href = href;
      return c;
    }

    public Content linkTo(URL href, Object... attributes) {
      return linkTo(href.toString(), attributes);
    }
  }

  public static class Text extends Content {
    private final String s;

    public Text(CharSequence s) {
      this.s = s == null ? "" : s.toString();
    }

    public static final Text NewLine = new Text("\n");
    public static final Text Space = new Text(" ");

    public Content add(Object... attributes) {
      return new Container(this).add(attributes);
    }
  }

  public static class IntegerText extends Text {
    public IntegerText(int v) {
      super(String.valueOf(v));
    }

    public IntegerText(int v, String text) {
      super(v == 0 ? text : String.valueOf(v));
    }
  }

  public static class RealText extends Text {
    public RealText(double v, String text) {
      super(v == 0 ? text : String.valueOf(v));
    }

    public RealText(int fractions, double v) {
      super(String.format("%." + fractions + "f", v));
    }
  }

  public static class RawText extends Content {
    private final String html, text;

    private RawText(String html, String text) {
      this.html = html;
      this.text = text;
    }

    public static final RawText NewLine = new RawText("<br>\n", "\n");
  }

  public static class Container extends Content {
    private String tag, bg, href, name;
    private int rows = 1, cols = 1;
    private final List<Content> kids = new ArrayList<>();
    private final List<Object> attrs = new ArrayList<>();

    public Container(Content... children) {
      add((Object[]) children);
    }

    public Container(CT type, Object... childrenAndAttributes) {
      tag = type.tag;
      add(childrenAndAttributes);
    }

    public synchronized Container add(Object... childrenAndAttributes) {
      for (Object o : childrenAndAttributes) {
        if (o instanceof Content) {
          kids.add((Content) o);
        } else if (o instanceof CharSequence) {
          kids.add(new Text((CharSequence) o));
        } else if (o != null) {
          attrs.add(o);
        }
      }
      return this;
    }

    public Container addText(String text) {
      return add(new Text(text));
    }

    public synchronized Container bgc(String color) {
      bg = color;
      return this;
    }

    public synchronized Container delimit(Content delimiter) {
      if (!kids.isEmpty()) {
        kids.add(delimiter);
      }
      return this;
    }

    public synchronized Container duplicate() {
      Container c = new Container();
      c.tag = tag;
      c.bg = bg;
      c.href = href;
      c.name = name;
      c.rows = rows;
      c.cols = cols;
      c.kids.addAll(kids);
      c.attrs.addAll(attrs);
      ((Content) c).dml = ((Content) this).dml;
      return c;
    }

    public synchronized Container repeatAdd(int n, Content c) {
      for (int i = 0; i < n; i++) {
        add(c);
      }
      return this;
    }

    private synchronized List<Content> kids() {
      return new ArrayList<>(kids);
    }

    private synchronized List<Object> attrs() {
      return new ArrayList<>(attrs);
    }
  }

  private static Container mk(String tag, Object... a) {
    Container c = new Container().add(a);
    c.tag = tag;
    return c;
  }

  public static final Content BlankCell = createCell();

  public static Container createBlock(Object... contentsAndAttributes) {
    return mk("span", contentsAndAttributes);
  }

  public static Container createCell() {
    return mk("td");
  }

  public static Container createCell(int rowspan, int colspan, Object... contentsAndAttributes) {
    Container c = mk("td", contentsAndAttributes);
    c.rows = rowspan;
    c.cols = colspan;
    return c;
  }

  public static Container createCell(CharSequence text, Object... attributes) {
    return mk("td", new Text(text)).add(attributes);
  }

  public static Container createCell(Content content, Object... attributes) {
    return mk("td", content).add(attributes);
  }

  public static Container createCell(TextAlign a, Object... attributes) {
    return mk("td", a).add(attributes);
  }

  public static Container createCell(TextWeight w, Object... attributes) {
    return mk("td", w).add(attributes);
  }

  public static Content createDefinitionDescription(String text) {
    return mk("dd", text);
  }

  public static Container createDefinitionTerm() {
    return mk("dt");
  }

  public static Container createHeading(int level, Object... contentsAndAttributes) {
    return mk("h" + level, contentsAndAttributes);
  }

  public static Content createImage(String src, Object... attributes) {
    return mk("img", new HTML.Attr("src", src)).add(attributes);
  }

  public static Container createListing(ListingType t) {
    return mk("dl");
  }

  public static Container createParagraph() {
    return mk("p");
  }

  public static Container createTable(Object... attributes) {
    Container t = mk("table");
    for (Object a : attributes) {
      if (a instanceof String) {
        t.name = (String) a;
      } else {
        t.add(a);
      }
    }
    return t;
  }

  public static Container createTableBody() {
    return mk("tbody");
  }

  public static Container createTableHead() {
    return mk("thead");
  }

  public static Container createTableRow(Object... attributes) {
    return mk("tr", attributes);
  }

  public static Content createTableTitle(String title) {
    return mk("caption", title);
  }

  // ---- rendering (used by EdbPrint) ----
  static final String USS = "EdbDocUSS";

  private static boolean shown(Content c, String dml) {
    return c != null && (c.dml == null || c.dml.equals(dml));
  }

  static String html(Content c) {
    StringBuilder sb = new StringBuilder();
    html(sb, c);
    return sb.toString();
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void html(StringBuilder sb, Content c) {
    if (!shown(c, "HTML")) {
      return;
    }
    if (c instanceof Text) {
      sb.append(esc(((Text) c).s).replace("\n", "<br>\n"));
    } else if (c instanceof RawText) {
      sb.append(((RawText) c).html);
    } else if (!(c instanceof Container)) {
      sb.append(c);
    } else {
      Container k = (Container) c;
      List<Object> attrs = k.attrs();
      String tag = k.tag != null ? k.tag : k.href != null ? "a" : attrs.isEmpty() && k.bg == null ? null : "span";
      if (tag == null) {
        k.kids().forEach(x -> html(sb, x));
        return;
      }
      if (tag.equals("td") && attrs.contains(CellType.Header)) {
        tag = "th";
      }
      StringBuilder css = new StringBuilder(k.bg != null ? "background-color:" + k.bg + ";" : "");
      sb.append('<').append(tag);
      for (Object a : attrs) {
        if (a instanceof HTML.Attr) {
          sb.append(a);
        } else if (a != CellType.Header) {
          css.append(a instanceof TextSize ? "font-size:" + ((TextSize) a).name().substring(1) + "%"
              : a instanceof TextAlign ? "text-align:" + ((TextAlign) a).name().toLowerCase()
              : a instanceof TextWeight ? "font-weight:bold"
              : a instanceof TextShape ? "font-style:italic"
              : a instanceof Attribute ? "white-space:nowrap" : a.toString()).append(';');
        }
      }
      if (k.href != null) {
        sb.append(" href=\"").append(esc(k.href)).append('"');
      }
      if (k.rows > 1) {
        sb.append(" rowspan=\"").append(k.rows).append('"');
      }
      if (k.cols > 1) {
        sb.append(" colspan=\"").append(k.cols).append('"');
      }
      if (css.length() > 0) {
        sb.append(" style=\"").append(css).append('"');
      }
      sb.append('>');
      if (!tag.equals("img")) {
        k.kids().forEach(x -> html(sb, x));
        sb.append("</").append(tag).append('>');
      }
      if (Arrays.asList("div", "table", "tr", "thead", "tbody", "caption", "p", "ul", "li", "dl", "dd").contains(tag)
          || tag.startsWith("h")) {
        sb.append('\n');
      }
    }
  }

  /** Plain text of c as shown in USS. */
  static String text(Content c) {
    StringBuilder sb = new StringBuilder();
    text(sb, c);
    return sb.toString();
  }

  private static void text(StringBuilder sb, Content c) {
    if (!shown(c, USS)) {
      return;
    }
    if (c instanceof Text) {
      sb.append(((Text) c).s);
    } else if (c instanceof RawText) {
      sb.append(((RawText) c).text);
    } else if (c instanceof Container) {
      ((Container) c).kids().forEach(x -> text(sb, x));
    } else {
      sb.append(c.toString().replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
          .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
    }
  }

  /** USS records of c: one per table row; a table title gives a record of its own after an empty one. */
  static void records(List<List<String>> recs, Content c) {
    if (!shown(c, USS) || !(c instanceof Container)) {
      return;
    }
    Container k = (Container) c;
    if ("tr".equals(k.tag)) {
      List<String> rec = new ArrayList<>();
      cells(rec, k);
      recs.add(rec);
    } else if ("caption".equals(k.tag)) {
      if (!recs.isEmpty() && !recs.get(recs.size() - 1).isEmpty()) {
        recs.add(new ArrayList<>());
      }
      recs.add(new ArrayList<>(List.of(text(k))));
    } else {
      k.kids().forEach(x -> records(recs, x));
    }
  }

  private static void cells(List<String> rec, Content c) {
    if (!shown(c, USS) || !(c instanceof Container)) {
      return;
    }
    Container k = (Container) c;
    if ("td".equals(k.tag)) {
      rec.add(text(k));
    } else {
      k.kids().forEach(x -> cells(rec, x));
    }
  }

  /** Tables in c (not nested in another table), with their sheet names. */
  static void tables(List<Container> l, Content c) {
    if (c instanceof Container && shown(c, USS)) {
      Container k = (Container) c;
      if ("table".equals(k.tag)) {
        l.add(k);
      } else {
        k.kids().forEach(x -> tables(l, x));
      }
    }
  }

  static String sheetName(Container table) {
    return table.name;
  }
}
