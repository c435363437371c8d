// Stand-in for jp.ac.ixteria.edb.EdbTuple of the EDB platform library: an EDB record. Its datums
// are kept per "@.x" path, where x is a key of the record's JSON object; mapping() builds them
// from the record into the EDB's tuple cache.
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.ac.ixteria.db.utlf.UTLFId;
import org.json.JSONArray;
import org.json.JSONObject;

public class EdbTuple implements EdbEIDHolder {
  protected final EDB edb;
  private final EdbEID eid;
  private final String xn;
  private final JSONObject record;

  public EdbTuple(EDB edb, int eid, String xn, JSONObject record) {
    this.edb = edb;
    this.eid = new EdbEID(eid);
    this.xn = xn;
    this.record = record;
  }

  Map<String, List<EdbDatum>> parse() {
    Map<String, List<EdbDatum>> m = new HashMap<>();
    for (String k : record.keySet()) {
      List<EdbDatum> l = new ArrayList<>();
      Object v = record.get(k);
      if (v instanceof JSONArray) for (Object o : (JSONArray) v) l.add(new EdbDatum(edb, o));
      else l.add(new EdbDatum(edb, v));
      m.put("@." + k, l);
    }
    return m;
  }

  public void mapping() { edb.datums(this); }

  public List<EdbDatum> seek(String xpath) { return edb.datums(this).getOrDefault(xpath, List.of()); }

  public Iterable<EdbDatum> iterable(String xpath) { return seek(xpath); }

  public EdbEID eid() { return eid; }

  public boolean eidIsValid() { return eid.isValid(); }

  public String getXN() { return xn; }

  public boolean isArticle() { return xn.equals("article"); }

  public boolean isPerson() { return xn.equals("person"); }

  public boolean isOrganization() { return xn.equals("organization"); }

  public UTLFId createLogisticsId() { return eid.createLogisticsId(); }

  public EdbCaption getCaption(int level) {
    EdbDatum d = EdbTC.getFirstDatum(seek("@.name"));
    return d != null ? d.getCaption(level) : new EdbCaption(null, null, null);
  }

  // Level 1 is the long caption (with the English one), any other level the main caption.
  public String makeCaption(int level) {
    EdbCaption c = getCaption(level);
    String en = c.getMainEnglish();
    return level == 1 && en != null && !en.equals(c.getMain()) ? c.getMain() + " (" + en + ")" : c.getMain();
  }

  public EdbDate getLastUpdate() {
    EdbDatum d = EdbTC.getFirstDatum(seek("@.update"));
    return d == null ? null : d.date();
  }

  protected String text(String xpath) {
    EdbDatum d = EdbTC.getFirstDatum(seek(xpath));
    return d == null ? null : d.getText();
  }

  protected static EdbDate dateOf(EdbDatum d) { return d.date(); }

  protected static EdbDate2 periodOf(EdbDatum d) { return d.period; }

  protected static int typeOf(EdbDatum d) { return d.type; }
}
