// Stand-in for jp.ac.ixteria.db.utlf.UTLF of the EDB platform library: a UTLF document, kept as JSON
// text (object = UDict, array = UArray, string = UString, integer = UInteger, number with a
// fraction = UReal, {"ref": id} = UReference, {"date": "YYYY-MM-DD"} = UDate).
package jp.ac.ixteria.db.utlf;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import jp.ac.ixteria.db.utlf.content.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UTLF {
  private UTLFContent content;

  public UTLF() {
  }

  public UTLF(File f) throws IOException, UTLFException {
    try {
      content = new UTLFContent((UDict) value(new JSONObject(Files.readString(f.toPath()))));
    } catch (JSONException ex) {
      throw new UTLFException(f + ": " + ex.getMessage());
    }
  }

  private static UObject value(Object v) {
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      if (o.length() == 1 && o.opt("ref") instanceof String) return new UReference(o.getString("ref"));
      if (o.length() == 1 && o.opt("date") instanceof String) {
        String[] ymd = o.getString("date").split("-");
        return new UDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
      }
      UDict d = new UDict();
      for (String key : o.keySet()) d.putObject(key, value(o.get(key)));
      return d;
    }
    if (v instanceof JSONArray) {
      UArray a = new UArray();
      for (Object e : (JSONArray) v) a.addObject(value(e));
      return a;
    }
    if (v instanceof Integer || v instanceof Long || v instanceof BigInteger) return new UInteger(((Number) v).longValue());
    if (v instanceof Number) return new UReal(((Number) v).doubleValue());
    return new UString(String.valueOf(v));
  }

  public UDict getContentDict() {
    return content == null ? null : content.dict;
  }

  public void setContent(UTLFContent c) {
    content = c;
  }

  public void save(File f) throws IOException, UTLFException {
    if (content == null) throw new UTLFException("no content to save: " + f);
    Files.writeString(f.toPath(), content.dict.toString());
  }
}
