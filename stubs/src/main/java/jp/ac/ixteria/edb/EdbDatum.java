// Stand-in for jp.ac.ixteria.edb.EdbDatum of the EDB platform library: one datum of a tuple
// attribute. In the data a datum is an EID (a JSON integer), a text (a JSON string) or an object
// with any of "eid", "text", "ja"/"en" (a caption), "from"/"to" (the period it holds; open when
// missing) and "type".
package jp.ac.ixteria.edb;

import org.json.JSONObject;

public class EdbDatum implements EdbEIDHolder {
  private final EDB edb;
  private final EdbEID eid;
  private final String text;
  private final EdbCaption caption;
  final EdbDate2 period;
  final int type;

  EdbDatum(EDB edb, Object v) {
    JSONObject o = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
    this.edb = edb;
    eid = new EdbEID(v instanceof Number ? ((Number) v).intValue() : o.optInt("eid"));
    text = v instanceof String ? (String) v : o.optString("text", null);
    caption = o.has("ja") || o.has("en") ? new EdbCaption(o.optString("ja", null), o.optString("en", null), null) : null;
    period = new EdbDate2(EdbDate.parse(o.optString("from", "0")), EdbDate.parse(o.optString("to", "9999-99-99")));
    type = o.optInt("type");
  }

  public EdbEID eid() { return eid; }

  public boolean eidIsValid() { return eid.isValid(); }

  // The text, else the main caption (of the datum or of the tuple it refers to).
  public String getText() { return text != null ? text : getCaption().getMain(); }

  EdbDate date() { return EdbDate.parse(text); }

  public EdbCaption getCaption() { return getCaption(0); }

  // The caption of the referenced tuple, else the datum's own caption or text.
  public EdbCaption getCaption(int level) {
    EdbTuple t = edb.getTuple(eid);
    if (t != null) return t.getCaption(level);
    return caption != null ? caption : new EdbCaption(text, null, null);
  }

  // Whether the datum holds on the EDB's present date (EDB.setPresent).
  public boolean atPresent() { return period.isInner(edb.present); }
}
