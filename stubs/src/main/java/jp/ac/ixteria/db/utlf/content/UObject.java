// Stand-in for the common value type of the UTLF content classes of the EDB platform library.
package jp.ac.ixteria.db.utlf.content;

public abstract class UObject {
  // The value in org.json form (JSONObject, JSONArray, String, Long, Double).
  abstract Object json();
}
