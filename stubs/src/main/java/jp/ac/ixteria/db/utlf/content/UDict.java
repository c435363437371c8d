// Stand-in for jp.ac.ixteria.db.utlf.content.UDict of the EDB platform library: a dictionary of
// values by key; toString() gives its JSON text.
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class UDict extends UObject {
  private final Map<String, UObject> map = new LinkedHashMap<>();

  public UDict() {
  }

  public void putObject(String key, UObject value) {
    map.put(key, value);
  }

  // Puts the value at the end of the path, creating the dictionaries along it.
  public void addNodeObject(UPath path, UObject value) {
    UDict d = this;
    for (int i = 0; i < path.keys.length - 1; i++) {
      if (!(d.map.get(path.keys[i]) instanceof UDict)) d.map.put(path.keys[i], new UDict());
      d = (UDict) d.map.get(path.keys[i]);
    }
    d.map.put(path.keys[path.keys.length - 1], value);
  }

  // An array gives its elements of the type, a single value of the type a one-element list.
  public <T> List<T> getObjectList(Class<T> type, String key) {
    List<T> list = new ArrayList<>();
    UObject v = map.get(key);
    if (v instanceof UArray) {
      for (UObject e : ((UArray) v).elements) if (type.isInstance(e)) list.add(type.cast(e));
    } else if (type.isInstance(v)) {
      list.add(type.cast(v));
    }
    return list;
  }

  public <T> List<T> getObjectList(Class<T> type, UPath path) {
    UDict d = this;
    for (int i = 0; i < path.keys.length - 1 && d != null; i++) {
      UObject v = d.map.get(path.keys[i]);
      d = v instanceof UDict ? (UDict) v : null;
    }
    return d == null ? new ArrayList<>() : d.getObjectList(type, path.keys[path.keys.length - 1]);
  }

  public String getText(String key, String defaultValue) {
    UObject v = map.get(key);
    return v instanceof UString || v instanceof UInteger || v instanceof UReal ? v.toString() : defaultValue;
  }

  public long getInteger(String key, long defaultValue) {
    UObject v = map.get(key);
    return v instanceof UInteger ? ((UInteger) v).value : defaultValue;
  }

  Object json() {
    JSONObject o = new JSONObject();
    for (Map.Entry<String, UObject> e : map.entrySet()) o.put(e.getKey(), e.getValue().json());
    return o;
  }

  @Override
  public String toString() {
    return ((JSONObject) json()).toString(1);
  }
}
