// Stand-in for jp.ac.ixteria.edb.doc.HTML of the EDB platform library: HTML-only pieces of an
// EdbDoc document (attributes, styles, verbatim HTML, elements). Each renders itself by toString().
package jp.ac.ixteria.edb.doc;

import jp.ac.ixteria.edb.EdbDoc;

public class HTML {
  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static class Attr {
    private final String name, value;

    public Attr(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public static final Attr Class_cautionBox = new Attr("class", "cautionBox");
    public static final Attr Class_contents = new Attr("class", "contents");
    public static final Attr Target_blank = new Attr("target", "_blank");
    public static final Attr Width_p100 = new Attr("width", "100%");

    public static Attr v_alt(String v) { return new Attr("alt", v); }
    public static Attr v_height(String v) { return new Attr("height", v); }
    public static Attr v_id(String v) { return new Attr("id", v); }
    public static Attr v_onclick(String v) { return new Attr("onclick", v); }
    public static Attr v_target(String v) { return new Attr("target", v); }
    public static Attr v_type(String v) { return new Attr("type", v); }
    public static Attr v_value(String v) { return new Attr("value", v); }
    public static Attr v_width(String v) { return new Attr("width", v); }

    @Override
    public String toString() {
      return " " + name + "=\"" + esc(value) + "\"";
    }
  }

  public static class Style {
    private final String css;

    private Style(String css) {
      this.css = css;
    }

    public static final Style Display_block = new Style("display:block");
    public static final Style Display_inline = new Style("display:inline");
    public static final Style Display_none = new Style("display:none");

    @Override
    public String toString() {
      return css;
    }
  }

  public static class RawText extends EdbDoc.Content {
    private final String html;

    public RawText(String rawHtml) {
      html = rawHtml;
    }

    public static final RawText NBSpace = new RawText("&nbsp;");

    @Override
    public String toString() {
      return html;
    }
  }

  public static class Text extends EdbDoc.Text {
    public Text(String s) {
      super(s);
    }
  }

  public static class Tag extends EdbDoc.Content {
    private final String element;
    private final Object[] attributes;

    public Tag(String element, Object... attributes) {
      this.element = element;
      this.attributes = attributes;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("<" + element), css = new StringBuilder();
      for (Object a : attributes) {
        if (a instanceof Attr) {
          sb.append(a);
        } else if (a instanceof Style) {
          css.append(a).append(';');
        } else if (a instanceof EdbDoc.TextSize) {
          css.append("font-size:").append(((EdbDoc.TextSize) a).name().substring(1)).append("%;");
        }
      }
      if (css.length() > 0) {
        sb.append(" style=\"").append(css).append('"');
      }
      return sb.append('>').toString();
    }
  }
}
