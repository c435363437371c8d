// Stand-in for jp.ac.ixteria.db.utlf.content.UArray of the EDB platform library: a list of values.
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class UArray extends UObject {
  final List<UObject> elements = new ArrayList<>();

  public UArray() {
  }

  public void addObject(UObject element) {
    elements.add(element);
  }

  public int size() {
    return elements.size();
  }

  Object json() {
    JSONArray a = new JSONArray();
    for (UObject e : elements) a.put(e.json());
    return a;
  }
}
