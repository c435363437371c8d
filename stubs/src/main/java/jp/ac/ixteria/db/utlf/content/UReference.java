// Stand-in for jp.ac.ixteria.db.utlf.content.UReference of the EDB platform library: a reference to
// a UTLF object by its id text, written {"ref": "<id>"}.
package jp.ac.ixteria.db.utlf.content;

import org.json.JSONObject;

public class UReference extends UObject {
  private final String id;

  public UReference(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  Object json() {
    return new JSONObject().put("ref", id);
  }

  @Override
  public String toString() {
    return id;
  }
}
